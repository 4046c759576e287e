/*
 * Manages one Bluetooth LE GATT link to a remote device and offers blocking read, write and
 * subscribe calls on top of Android's callback-based API. connect() creates the link on the main
 * thread. GATT callbacks arrive on a private HandlerThread, which marks the link connected,
 * schedules service discovery after a delay, and then fills a lowercase "service:characteristic"
 * cache before firing onDeviceReady. Each sync call looks up a characteristic in that cache,
 * registers a PendingOp under the same key, starts the GATT operation with busy retries and waits
 * on the op's latch until the matching callback fills it in. Timeouts, disconnect() and close()
 * force the link down, with a 3 s watchdog as a backstop, and wake all waiters. Callbacks from
 * gatt instances that have been replaced or closed are filtered out and ignored.
 */
package com.daldebex.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 冰冻储存柜 APP 的 BLE GATT 管理核心引擎
 * <p>
 * 职责：
 * - 蓝牙连接生命周期（connect / disconnect / close）
 * - Service Discovery + 特征值缓存（service:characteristic → Characteristic）
 * - 同步读写 / 订阅（timeout + GATT 忙重试 + pending 保护）
 * - 连接状态机 + 断连看门狗
 * <p>
 * 线程模型：
 * - GATT 回调运行在 {@link #callbackHandler}（独立后台线程，不阻塞主线程）
 * - NotifyCallback 投递到 callbackHandler 执行；ConnectionListener 在触发事件的线程上直接回调
 * - 同步阻塞方法（readSync / writeSync / subscribeSync）会阻塞调用线程直到响应或超时
 * - connect 在主线程执行 connectGatt（非主线程调用时投递到主线程）
 * - close() 可在任意线程调用
 * <p>
 * 重连：
 * - 不在 GATT 内部做重连；连接失败/异常只通过 {@link ConnectionListener#onDeviceFailedToConnect} 上报事件，由调用方自行决策重连时机
 * - 断连看门狗：disconnect()/超时断连后 3s 内未收到 onConnectionStateChange(DISCONNECTED)，
 * 强制清理 GATT 栈 + 释放所有 pending 操作 + 发出 onDeviceDisconnected 事件
 */
public class CoolerBleManager {
    private static final String TAG = "CoolerBLE";

    // ---- CCCD（标准 Client Characteristic Configuration Descriptor UUID） ----
    private static final UUID CCCD_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // ---- 事件监听器（可随时替换） ----
    private volatile ConnectionListener connectionListener;
    /**
     * Each use reads this field into a local first, so a concurrent replacement cannot null it
     * halfway through a call. close() sets it to null and connect() does not restore it, so it
     * must be set again after a close.
     */
    private volatile NotifyCallback notifyCallback;
    // ---- 日志桥接 ----
    private volatile LogBridge logBridge;
    // ---- GATT 后台回调线程（避免回调阻塞导致 ANR） ----
    private volatile HandlerThread callbackThread;
    /**
     * Receives GATT callbacks (it is passed to connectGatt) and notify deliveries; close() clears
     * it and quits its thread, and the next connect() starts a new one.
     */
    private volatile Handler callbackHandler;
    /**
     * Only the application context is kept, so the manager never holds on to an Activity.
     */
    private final Context context;
    // ---- 当前连接的 GATT 客户端 ----
    private volatile BluetoothGatt gatt;
    // ---- 连接状态 ----
    private volatile boolean connected = false;
    // ---- 连接 sid 追踪（用于事件回调中携带 sid） ----
    private final Map<BluetoothGatt, Long> gattToSid = Collections.synchronizedMap(
            new WeakHashMap<>());
    /**
     * Failure events carry this value, which every connect() overwrites at its start. Ready and
     * disconnect events instead look up the sid bound to their own gatt in gattToSid, which is
     * weakly keyed, and fall back to 0 when no entry is found.
     */
    private volatile long currentConnectSid = 0;
    // ---- 生命周期（close 后禁止 connect） ----
    private volatile boolean closed = false;
    /**
     * Guards closed together with pendingConnectRunnable and the recreation of the callback
     * thread, so that close() and a queued connect runnable are handled one at a time.
     */
    private final Object lifecycleLock = new Object();
    // ---- MTU（BLE 默认 ATT MTU 为 23） ----
    private int negotiatedMtu = 23;
    // ---- GATT 缓存 ----
    private volatile ConcurrentHashMap<String, BluetoothGattCharacteristic> characteristicCache = new ConcurrentHashMap<>();
    /**
     * Holds the JSON service table handed to onDeviceReady. It is replaced as a whole by
     * cacheServices and set to null by clearCache.
     */
    private volatile JSONArray servicesJson;
    // ---- 异步操作完成回调 ----
    private final ConcurrentHashMap<String, PendingOp> pendingReads = new ConcurrentHashMap<>();
    /**
     * Keys use the same lowercase "service:characteristic" format as the cache. Each key holds at
     * most one entry, so a second op on the same characteristic replaces the earlier entry while
     * both are in flight.
     */
    private final ConcurrentHashMap<String, PendingOp> pendingWrites = new ConcurrentHashMap<>();
    /**
     * Subscribe and unsubscribe share this map because both complete through onDescriptorWrite on
     * the characteristic's CCCD, under the same key.
     */
    private final ConcurrentHashMap<String, PendingOp> pendingSubscribes = new ConcurrentHashMap<>();
    // ---- RSSI / MTU 异步回调（每种同时最多一个 pending） ----
    private final AtomicReference<RssiCallback> pendingRssiCb = new AtomicReference<>();
    /**
     * compareAndSet(null, cb) lets only one request in at a time. The result callback, the timeout
     * runnable and releasePendingOps each take the callback with getAndSet(null), so whichever
     * runs first delivers it and the callback fires at most once.
     */
    private final AtomicReference<MtuCallback> pendingMtuCb = new AtomicReference<>();
    // ---- RSSI 读取超时 pending Runnable（用于 cancel） ----
    private volatile Runnable pendingRssiTimeoutRunnable;
    // ---- MTU 协商超时 pending Runnable（用于 cancel） ----
    private volatile Runnable pendingMtuTimeoutRunnable;
    // GATT 回调
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Drives the connection state machine. CONNECTED with success schedules discovery;
        // CONNECTED with an error cleans up and reports a failure. DISCONNECTING only clears the
        // flag. DISCONNECTED tears down the session and reports either a failure or a disconnect.
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            String addr = g.getDevice().getAddress();
            // 已弃用 gatt 回调：不影响当前会话，仅清理资源
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt 回调已忽略（newState=" + newState + " status="
                        + status + " address=" + addr + ")");
                bridgeLog("W", "CONN", "已弃用 gatt 回调已忽略，不影响当前会话");
                // The stale instance is closed and recorded so that its later callbacks keep being
                // dropped, even after the current gatt changes or becomes null.
                try { g.close(); } catch (Exception ignore) { }
                deprecatedGatts.put(g, Boolean.TRUE);
                return;
            }
            if (newState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.i(TAG, "GATT 已连接: " + addr + "，延迟后发起服务发现");
                    bridgeLog("I", "CONN", "GATT 已连接: " + addr);
                    // connected turns true before services are known. Sync calls made in this
                    // window pass the connection check but fail with 1004, because the
                    // characteristic cache is still empty until onServicesDiscovered runs.
                    connected = true;
                    // A watchdog or discovery left over from an earlier session must not act on
                    // this fresh connection, so both are cancelled here.
                    cancelDisconnectWatchdog();
                    cancelPendingDiscover();
                    // connect→discover 间隔：等待连接稳定后再发起服务发现
                    Runnable discoverRunnable = () -> {
                        // The runnable runs on the main thread after the delay. It skips discovery
                        // if the link was replaced, dropped or deprecated in the meantime; the
                        // discovery result itself arrives on callbackHandler.
                        if (gatt != g || !connected || isGattDeprecated(g)) return;
                        g.discoverServices();
                    };
                    pendingDiscoverRunnable = discoverRunnable;
                    // postAtTime with DISCOVER_TOKEN lets cancelPendingDiscover remove the
                    // runnable by token alone. The target time must be based on uptimeMillis,
                    // which is the clock postAtTime uses.
                    mainHandler.postAtTime(discoverRunnable, DISCOVER_TOKEN,
                            SystemClock.uptimeMillis() + BleConfig.CONNECTION_STABILIZE_DELAY);
                } else {
                    Log.e(TAG, "连接异常 status=" + status);
                    bridgeLog("E", "CONN", "连接异常: " + addr + " status=" + status);
                    cleanupGatt(g);
                    // Statuses that BleConfig classes as fatal are reported as 1016, and all
                    // others as 1002. cleanupGatt has already closed the gatt and cleared the
                    // field.
                    int code = BleConfig.isFatalGattStatus(status) ? 1016 : 1002;
                    notifyConnectFailed(addr, code, "GATT status=" + status);
                }
            } else if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTING) {
                bridgeLog("I", "CONN", "进入断开中状态: " + addr);
                // Clearing the flag makes new sync calls fail at once with 1007 and stops retry
                // loops at their next connection check.
                connected = false;
            } else if (newState == android.bluetooth.BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "设备已断开: " + addr + " status=" + status);
                bridgeLog("I", "CONN", "设备已断开: " + addr + " status=" + status);
                // The flag is captured before it is reset, because it tells a link that never came
                // up apart from one that dropped after connecting.
                boolean wasConnected = connected;
                connected = false;
                // The watchdog is cancelled before the event is raised, so the watchdog cannot
                // report the same disconnect a second time.
                cancelDisconnectWatchdog();
                cancelPendingDiscover();
                cleanupGatt(g);
                clearCache();
                // Wakes every thread blocked in a sync call and fails any pending RSSI or MTU
                // callback. Those sync callers then throw, because success stays false.
                releasePendingOps("disconnect");
                // 连接尚未建立就断开且 status 非成功：视为连接失败，发出 onDeviceFailedToConnect；
                // 其余情况发出 onDeviceDisconnected。
                if (!wasConnected && status != BluetoothGatt.GATT_SUCCESS) {
                    // For example, a DISCONNECTED event with a nonzero status before CONNECTED was
                    // ever seen becomes onDeviceFailedToConnect. The same status after a
                    // successful connect becomes onDeviceDisconnected.
                    int code = BleConfig.isFatalGattStatus(status) ? 1016 : 1002;
                    notifyConnectFailed(addr, code, "连接失败 GATT status=" + status);
                } else {
                    // The lookup still works after cleanupGatt, because gattToSid keeps the entry
                    // while g itself is reachable.
                    Long disconnectSid = gattToSid.get(g);
                    ConnectionListener cl = connectionListener;
                    if (cl != null) cl.onDeviceDisconnected(addr, status,
                            disconnectSid != null ? disconnectSid : 0);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onServicesDiscovered 忽略");
                return;
            }
            String addr = g.getDevice().getAddress();
            // A failed discovery is treated as a failed connection, with code 1003: the gatt is
            // closed and the caller is left to decide whether to reconnect.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "服务发现失败: status=" + status);
                bridgeLog("E", "GATT", "服务发现失败: status=" + status);
                cleanupGatt(g);
                if (gatt == g) gatt = null;
                notifyConnectFailed(addr, 1003, "Service discovery failed, status=" + status);
                return;
            }
            // 缓存 GATT Service Table
            cacheServices(g);
            // 按配置请求连接优先级
            int connPriority = BleConfig.CONN_INTERVAL_PULLBACK_PRIORITY;
            // Maps the configured value to an Android priority: negative gives LOW_POWER, 0 gives
            // BALANCED, and 1 or more gives HIGH. For example, a setting of 2 requests
            // CONNECTION_PRIORITY_HIGH.
            int androidPriority = (connPriority < 1)
                    ? (connPriority == 0 ? BluetoothGatt.CONNECTION_PRIORITY_BALANCED
                            : BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER)
                    : BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            g.requestConnectionPriority(androidPriority);
            // 注意：MTU 不在此处自动协商，由调用方按需通过 requestMtuAsync() 手动触发
            Log.i(TAG, "设备就绪: " + addr);
            bridgeLog("I", "CONN", "设备就绪: " + addr);
            Long readySid = gattToSid.get(g);
            ConnectionListener cl = connectionListener;
            if (cl != null) {
                // The MTU reported here is 23 unless an MTU exchange has already succeeded on this
                // link, because clearCache resets it on every teardown.
                cl.onDeviceReady(addr, servicesJson, negotiatedMtu,
                        readySid != null ? readySid : 0);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic char_,
                                         byte[] value, int status) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onCharacteristicRead 忽略");
                return;
            }
            // The API 33+ overload passes the value directly, so it is handed over without reading
            // the characteristic's stored value.
            handleReadResult(char_, value, status);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic char_, int status) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onCharacteristicRead(legacy) 忽略");
                return;
            }
            byte[] value = char_.getValue();
            // The legacy overload reads the characteristic's stored value and clones it, so the
            // pending op keeps a snapshot rather than sharing the characteristic's array.
            handleReadResult(char_, value != null ? value.clone() : null, status);
        }

        // 写回调：按 service:characteristic 键匹配 pendingWrites
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic char_,
                                          int status) {
            if (isGattDeprecated(g)){
                return;
            }
            // Guards against incomplete objects, because building the key needs both the service
            // UUID and the characteristic UUID.
            if (char_ == null || char_.getService() == null || char_.getUuid() == null) return;
            String key = char_.getService().getUuid().toString().toLowerCase() + ":"
                    + char_.getUuid().toString().toLowerCase();
            // No-response writes never register an entry, and an ACK write that has already timed
            // out has removed its entry, so such callbacks fall through without effect.
            PendingOp pending = pendingWrites.get(key);
            if (pending != null) {
                pending.status = status;
                pending.success = status == BluetoothGatt.GATT_SUCCESS;
                pending.latch.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic char_,
                                            byte[] value) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onCharacteristicChanged 忽略");
                return;
            }
            // Notifications are passed on whether or not subscribeSync was called through this
            // manager, so only the local characteristic-notification setting decides what arrives
            // here.
            handleNotify(char_, value);
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic char_) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onCharacteristicChanged(legacy) 忽略");
                return;
            }
            byte[] value = char_.getValue();
            handleNotify(char_, value != null ? value.clone() : null);
        }

        // 订阅回调（CCCD 写入结果）
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor desc, int status) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onDescriptorWrite 忽略");
                return;
            }
            // Writes to other descriptors are not tracked, so only CCCD results can complete
            // subscribe and unsubscribe calls.
            if (!CCCD_UUID.equals(desc.getUuid())) return;

            BluetoothGattCharacteristic char_ = desc.getCharacteristic();
            String svcUuid = char_.getService().getUuid().toString().toLowerCase();
            String charUuid = char_.getUuid().toString().toLowerCase();
            String key = svcUuid + ":" + charUuid;

            PendingOp pending = pendingSubscribes.get(key);
            if (pending != null) {
                pending.status = status;
                pending.success = status == BluetoothGatt.GATT_SUCCESS;
                pending.latch.countDown();
            }
            // Takes characters 4 to 7 of the UUID string for logs; for a UUID starting "0000abcd"
            // this yields "ABCD". UUIDs shorter than 8 characters are logged in full.
            String shortId = charUuid.length() >= 8 ? charUuid.substring(4, 8).toUpperCase() : charUuid;
            bridgeLog("I", "GATT", "CCCD 写入完成 0x" + shortId + " status=" + status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onMtuChanged 忽略");
                return;
            }
            // MTU 协商失败时保留旧值，仅成功时更新 negotiatedMtu
            boolean mtuSuccess = (status == BluetoothGatt.GATT_SUCCESS);
            if (mtuSuccess) {
                // A failed exchange keeps the previous value, so getNegotiatedMtu only ever
                // reports an MTU that was actually agreed.
                negotiatedMtu = mtu;
                bridgeLog("I", "GATT", "MTU 已协商: " + mtu);
            } else {
                bridgeLog("W", "GATT", "MTU 协商失败 status=" + status + "，维持 " + negotiatedMtu);
            }
            // The timeout is cancelled before the callback is taken, so the timeout runnable
            // cannot report 1005 after a real result has arrived.
            cancelMtuTimeout();
            // 回调通知 requestMtuAsync() 的调用方
            MtuCallback mcb = pendingMtuCb.getAndSet(null);
            if (mcb != null) {
                if (mtuSuccess) {
                    mcb.onSuccess(mtu);
                } else {
                    mcb.onError(1002, "MTU 协商失败 status=" + status);
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onReadRemoteRssi 忽略");
                return;
            }
            // Taking the callback first means a result that arrives after the timeout has already
            // fired finds null and is only logged, so the caller never receives both an error and
            // a success.
            RssiCallback cb = pendingRssiCb.getAndSet(null);
            cancelRssiTimeout();
            if (cb == null) {
                // pending 已被超时/关闭回调清理，此结果已失效，避免业务层重复回调
                Log.w(TAG, "意外 onReadRemoteRssi（无 pending / 已超时）: rssi=" + rssi
                        + " status=" + status);
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                bridgeLog("D", "GATT", "READ_RSSI " + rssi + " dBm");
                cb.onSuccess(rssi);
            } else {
                bridgeLog("W", "GATT", "READ_RSSI FAIL status=" + status);
                cb.onError(1002, "RSSI 读取失败: status=" + status);
            }
        }

        /**
         * onConnectionUpdated：连接参数协商结果回调，仅记录日志，不改业务行为。
         *
         * <p>参数单位换算（Bluetooth Core Spec）：
         * <ul>
         *   <li>{@code interval} 单位 1.25ms；</li>
         *   <li>{@code latency} 为 conn event 个数；</li>
         *   <li>{@code timeout} 单位 10ms。</li>
         * </ul>
         */
        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency,
                                        int timeout, int status) {
            if (isGattDeprecated(g)) {
                Log.w(TAG, "已弃用 gatt onConnectionUpdated 忽略");
                return;
            }
            // Converts the units for the log line. For example, interval 24 gives 30.0 ms; latency
            // 4 with that interval gives an effective 150.0 ms; and timeout 400 gives 4000 ms.
            float intervalMs = interval * 1.25f;
            float timeoutMs = timeout * 10f;
            float effectiveMs = (latency + 1) * intervalMs;
            bridgeLog("I", "CONN",
                    String.format(
                            "连接参数更新: interval=%.1fms latency=%d effective=%.1fms timeout=%.0fms status=%d",
                            intervalMs, latency, effectiveMs, timeoutMs, status));
        }
    };
    // ---- 弃用 GATT 记录（关闭后仍可能有回调到达，记录其对象以便忽略） ----
    // 使用 LRU 缓存兜底：即使部分路径忘记 put，也不会无限增长
    private static final int DEPRECATED_GATTS_LIMIT = 8;
    /**
     * An insertion-ordered LinkedHashMap (access order false) evicts the oldest recorded gatt once
     * size exceeds 8, so a ninth distinct instance pushes out the first. Putting a key that is
     * already present does not move it. Keys are held strongly until evicted.
     */
    private final Map<BluetoothGatt, Boolean> deprecatedGatts = Collections.synchronizedMap(
            new LinkedHashMap<BluetoothGatt, Boolean>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<BluetoothGatt, Boolean> eldest) {
                    return size() > DEPRECATED_GATTS_LIMIT;
                }
            });
    /**
     * Connection setup, delayed discovery, watchdogs and the RSSI/MTU timeouts all run here on the
     * main looper, while GATT callbacks run on callbackHandler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // ---- 断连看门狗 Runnable ----
    private volatile Runnable pendingDisconnectWatchdog;
    // ---- 连接成功后延迟发起 discoverServices 的 Runnable ----
    private volatile Runnable pendingDiscoverRunnable;
    // ---- 尚未执行的 connectGatt Runnable ----
    private volatile Runnable pendingConnectRunnable;

    /**
     * The callback thread starts at construction, so every manager holds a live thread until
     * close() quits it.
     */
    public CoolerBleManager(Context context) {
        this.context = context.getApplicationContext();
        // Matches the default ATT MTU that clearCache restores.
        this.negotiatedMtu = 23;
        // 为 GATT 回调 / 异步事件分发创建独立后台线程，避免回调阻塞主线程导致 ANR
        this.callbackThread = new HandlerThread("BLE-Callback");
        this.callbackThread.start();
        this.callbackHandler = new Handler(callbackThread.getLooper());
    }

    /** 处理读取结果（API 33+ 数据 / API &lt;33 回退共用），UUID 解析一次复用于日志和 pending 查找 */
    private void handleReadResult(BluetoothGattCharacteristic char_, byte[] value, int status) {
        // Runs on the callback thread. All PendingOp fields are written before countDown, and the
        // latch makes those writes visible to the thread that wakes from await.
        String svcUuid = char_.getService().getUuid().toString().toLowerCase();
        String charUuid = char_.getUuid().toString().toLowerCase();
        String shortId = charUuid.length() >= 8 ? charUuid.substring(4, 8).toUpperCase() : charUuid;
        String key = svcUuid + ":" + charUuid;
        PendingOp pending = pendingReads.get(key);
        if (pending != null) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // 长度校验：仅承认“更长”或“精确匹配”的响应，
                // 不足长度视作异常，避免迟到的部分数据被误识别为新响应。
                // 仅校验下限，截取由业务层决定。
                if (pending.expectedLength > 0 && (value == null || value.length < pending.expectedLength)) {
                    bridgeLog("W", "GATT", "READ 0x" + shortId + " 长度不足: expected="
                            + pending.expectedLength + " actual=" + (value == null ? 0 : value.length)
                            + " → 丢弃");
                    pending.success = false;
                    pending.status = -1;
                } else {
                    // Copies the reply so the caller's array is independent of the buffer the
                    // callback received.
                    pending.value = value != null ? Arrays.copyOf(value, value.length) : null;
                    pending.success = true;
                    // 长度超过期望：仅日志提示，是否截取由调用方决定。
                    if (pending.expectedLength > 0 && value != null
                            && value.length > pending.expectedLength) {
                        bridgeLog("D", "GATT", "READ 0x" + shortId + " 长度 " + value.length
                                + " > expected " + pending.expectedLength + "，由业务层截取");
                    }
                }
            } else {
                pending.success = false;
            }
            // Keeps the -1 that a too-short reply set, and otherwise stores the GATT status. For
            // example, a short reply with status 0 leaves -1, while a failed read with status 5
            // stores 5.
            pending.status = (pending.status == -1) ? -1 : status;
            pending.latch.countDown();
        }
    }

    /** 处理设备通知数据 → 投递到 NotifyCallback（在 Handler 线程执行） */
    private void handleNotify(BluetoothGattCharacteristic char_, byte[] value) {
        String svcUuid = char_.getService().getUuid().toString().toLowerCase();
        String charUuid = char_.getUuid().toString().toLowerCase();
        // Notifications whose value is null are dropped. The callback is captured here, so a
        // NotifyCallback replaced later still receives data that was already queued.
        NotifyCallback cb = notifyCallback;
        if (cb != null && value != null) {
            // 数据在回调内被引用，拷贝避免复用原数组
            byte[] copy = Arrays.copyOf(value, value.length);
            // The post queues delivery behind the current callback on callbackHandler, which keeps
            // notifications in arrival order without running user code inside the GATT callback.
            callbackHandler.post(() -> cb.onCharacteristicNotify(svcUuid, charUuid, copy));
        }
    }

    // ========== Public API ==========

    public void setConnectionListener(ConnectionListener l) {
        // The listener is read at each event, so a replacement applies to the next event raised.
        this.connectionListener = l;
    }

    public void setNotifyCallback(NotifyCallback cb) {
        this.notifyCallback = cb;
    }

    public void setLogBridge(LogBridge lb) {
        this.logBridge = lb;
    }

    /**
     * 连接设备（异步，不阻塞调用线程）
     * <p>
     * 连接失败通过 ConnectionListener.onDeviceFailedToConnect 通知。
     */
    @SuppressLint("MissingPermission")
    public void connect(String address, long sid, boolean autoConnect) {
        // The sid is recorded before any check, so the early failures below already carry it.
        this.currentConnectSid = sid;
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr == null) {
            // Code 1000 means the system BluetoothManager service could not be obtained. Nothing
            // below runs, so no gatt is created.
            notifyConnectFailed(address, 1000, "BluetoothManager 不可用");
            return;
        }

        BluetoothAdapter adapter = mgr.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            // Code 1006 covers both a missing adapter and an adapter that is switched off.
            notifyConnectFailed(address, 1006, "蓝牙未启用");
            return;
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address. That exception
        // reaches the caller directly and is not reported as a failure event.
        BluetoothDevice device = adapter.getRemoteDevice(address);

        bridgeLog("I", "CONN", "发起连接: " + address + " sid=" + sid + " autoConnect=" + autoConnect);
        // 新一轮连接：重置生命周期标记，撤销上次 close() 的 closed=true
        synchronized (lifecycleLock) {
            // close() quits the callback thread and a quit Looper cannot be reused, so a connect
            // after close starts a fresh thread and handler before connectGatt is given one.
            if (closed) {
                // close() 已退出 callback HandlerThread，重新创建
                callbackThread = new HandlerThread("BLE-Callback");
                callbackThread.start();
                callbackHandler = new Handler(callbackThread.getLooper());
            }
            closed = false;
        }

        Runnable r = () -> {
            synchronized (lifecycleLock) {
                pendingConnectRunnable = null;
                // This check is made again under the lock when the runnable runs, so a close()
                // made after the post but before execution stops the connect.
                if (closed) {
                    bridgeLog("W", "CONN", "connect runnable 执行时已 close，跳过");
                    return;
                }
                BluetoothGatt oldGatt = this.gatt;
                // A second connect replaces the current link. The old gatt is closed and marked
                // deprecated, so its late callbacks cannot disturb the new session.
                if (oldGatt != null) {
                    Log.w(TAG, "双重 connect：先清理旧 gatt");
                    cancelPendingDiscover();
                    cleanupGatt(oldGatt);
                }
                // connectGatt：TRANSPORT_LE 强制 BLE 传输，显式传 callbackHandler 让 GATT 回调在该 HandlerThread 上执行
                gatt = device.connectGatt(context, autoConnect, gattCallback,
                        BluetoothDevice.TRANSPORT_LE,
                        BluetoothDevice.PHY_LE_1M_MASK,
                        callbackHandler);
                // Binding the sid to this gatt lets ready and disconnect events report the sid of
                // the session they belong to, even after later connect calls.
                if (gatt != null) {
                    // 记录 gatt 与 sid 的关联
                    gattToSid.put(gatt, sid);
                } else {
                    bridgeLog("E", "CONN", "connectGatt 返回 null: " + address);
                    // A null result leaves gatt null, so the manager stays idle until the next
                    // connect.
                    notifyConnectFailed(address, 1002, "connectGatt 返回 null");
                }
            }
        };
        // 已在主线程则同步执行；否则投递到主线程执行
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // A call made on the main thread connects at once and stores no pending runnable, so
            // there is nothing for disconnect() or close() to cancel in that case.
            r.run();
        } else {
            pendingConnectRunnable = r;
            mainHandler.post(r);
        }
    }

    /**
     * 触发设备断连（可重复调用）
     * <p>
     * 行为：
     * - 取消尚未执行的 connect runnable（防孤儿连接）
     * - gatt.disconnect() + 启动 3s 断连看门狗（未收到 STATE_DISCONNECTED 则强制 cleanupGatt
     * + clearCache + releasePendingOps + 发 onDeviceDisconnected）
     * - 不直接调 gatt.close()——close 由 onConnectionStateChange(DISCONNECTED) 回调或看门狗中的
     * cleanupGatt 完成。
     * <p>
     * 与 {@link #close()} 语义边界：
     * - disconnect(): 触发 GATT 下线流程；同一 CoolerBleManager 后续可再 connect() 发起新一轮会话。
     * - close(): 置 closed=true + 取消 connect runnable + 释放 gatt + 退出 callback HandlerThread。
     */
    @SuppressLint("MissingPermission")
    public void disconnect() {
        // 防"孤儿连接"：connect() 注册的 runnable 尚未执行时先撤销，
        // 避免 connectGatt 在 disconnect() 之后才执行。
        if (pendingConnectRunnable != null) {
            // Removes a connect posted from another thread that has not run yet, so a link cannot
            // open after the caller asked for a disconnect.
            mainHandler.removeCallbacks(pendingConnectRunnable);
            pendingConnectRunnable = null;
            bridgeLog("I", "CONN", "断连：已取消尚未执行的 connectGatt（防孤儿连接）");
        }
        BluetoothGatt g = gatt;
        if (g != null) {
            String addr = g.getDevice().getAddress();
            bridgeLog("I", "CONN", "发起断连: " + addr);
            // disconnect 后启动 3s 看门狗：若 onConnectionStateChange(DISCONNECTED) 没按时回到，
            // 强制 cleanupGatt + 释放 pending + 发 onDeviceDisconnected，避免状态卡在 "断连中"。
            if (pendingDisconnectWatchdog != null) {
                mainHandler.removeCallbacks(pendingDisconnectWatchdog);
                pendingDisconnectWatchdog = null;
            }
            g.disconnect();
            Runnable watchdog = () -> {
                // When the DISCONNECTED callback arrives first, cleanupGatt has already cleared
                // gatt, and this check then stops the watchdog from cleaning up or reporting a
                // second time. A new connect also changes gatt and so disables it.
                if (gatt == g) {  // 断连后实例未被替换（未新 connect）
                    bridgeLog("W", "CONN", "断连看门狗触发（3s 未收到回调），强制清理: " + addr);
                    connected = false;
                    cleanupGatt(g);
                    clearCache();
                    releasePendingOps("disconnect-watchdog");
                    Long disconnectSid = gattToSid.get(g);
                    ConnectionListener cl = connectionListener;
                    // Status -1 marks a disconnect forced by the watchdog rather than one reported
                    // by the stack.
                    if (cl != null) cl.onDeviceDisconnected(addr, -1,
                            disconnectSid != null ? disconnectSid : 0);
                }
            };
            pendingDisconnectWatchdog = watchdog;
            mainHandler.postDelayed(watchdog, 3000L);
        }
    }

    public void close() {
        // 生命周期保护：标记将关闭，阻止尚未执行的 connect runnable 继续连接
        synchronized (lifecycleLock) {
            // The flag is set under the lock before anything is released, so a connect runnable
            // already waiting on the lock sees closed and returns without connecting.
            closed = true;
            // 防孤儿连接：撤销尚未执行的 connectGatt runnable
            if (pendingConnectRunnable != null) {
                mainHandler.removeCallbacks(pendingConnectRunnable);
                pendingConnectRunnable = null;
            }
        }
        BluetoothGatt g = gatt;
        connected = false;
        // Clearing the notify callback means a later connect delivers no notifications until
        // setNotifyCallback is called again; the connection listener and log bridge stay set.
        notifyCallback = null;
        // Blocked sync callers are woken before the gatt is closed, so none stays parked on a link
        // that is going away.
        releasePendingOps("close");
        clearCache();
        if (g != null) {
            try {
                g.disconnect();
            } catch (Exception e) {
                // ignore
            }
            // No watchdog is posted here. Because closed is already true, isGattDeprecated drops
            // every later callback, and no disconnect event is raised for this close.
            cleanupGatt(g);
        }
        gatt = null;
        // 清空 callback 队列并退出 callback HandlerThread
        try {
            // Drops queued notify deliveries, and quitSafely then lets the thread finish messages
            // already due before it exits.
            callbackHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignore) { }
        // The isAlive check makes a second close() skip the quit.
        if (callbackThread.isAlive()) {
            callbackThread.quitSafely();
        }
        // 不主动清理 deprecatedGatts：LRU 机制本身已保证有界
    }

    // ---- Getters ----

    public boolean isConnected() {
        // Both the flag and the handle must be set. This returns true from CONNECTED onward,
        // before discovery has finished and before onDeviceReady.
        return connected && gatt != null;
    }

    public int getNegotiatedMtu() {
        return negotiatedMtu;
    }

    public JSONArray getServicesJson() {
        return servicesJson;
    }

    // ========== Sync Read / Write ==========

    /**
     * 查找特征值对象
     */
    public BluetoothGattCharacteristic findCharacteristic(String serviceUuid, String charUuid) {
        // Lookup ignores case because both the key and the cache use lowercase. It returns null
        // for null arguments and for everything until discovery has filled the cache.
        if (serviceUuid == null || charUuid == null) return null;
        String key = serviceUuid.toLowerCase() + ":" + charUuid.toLowerCase();
        return characteristicCache.get(key);
    }

    /**
     * 同步读取特征值（阻塞直到响应返回且长度达到 expectedLength 或超时）
     * <p>
     * 通过 {@link PendingOp#expectedLength} 做长度校验，不足长度的响应视作失败。
     *
     * @param expectedLength 期望最小长度（字节）；传 0 关闭长度校验
     * @return 读取到的原始字节数组
     */
    public byte[] readSync(String serviceUuid, String charUuid, int expectedLength) throws BleGattException {
        BluetoothGatt g = gatt;
        // Checks the gatt snapshot and the flag together, so a call made after teardown fails at
        // once with 1007 instead of waiting for a timeout.
        if (g == null || !connected) {
            throw new BleGattException(1007, "未连接");
        }

        BluetoothGattCharacteristic char_ = findCharacteristic(serviceUuid, charUuid);
        if (char_ == null) {
            throw new BleGattException(1004, "特征值未找到: " + serviceUuid + ":" + charUuid);
        }

        // 检查 READ 权限
        if ((char_.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0) {
            String shortId = charUuid.length() >= 8 ? charUuid.substring(4, 8) : charUuid;
            throw new BleGattException(1002, "特征值不支持 READ (0x" + shortId + ")");
        }


        String key = serviceUuid.toLowerCase() + ":" + charUuid.toLowerCase();
        String shortId = charUuid.length() >= 8 ? charUuid.substring(4, 8).toUpperCase() : charUuid;
        long opStart = System.currentTimeMillis();

        PendingOp pending = new PendingOp();
        pending.expectedLength = expectedLength;
        // Registered before the read starts, so a reply that comes back at once still finds its
        // pending entry.
        pendingReads.put(key, pending);

        try {
            // GATT 忙时按固定间隔重试，避免短暂拥塞导致指令直接丢失
            boolean started = false;
            // Makes GATT_BUSY_RETRY_COUNT + 1 attempts, sleeping between them but not after the
            // last. For example, a count of 3 gives 4 attempts and 3 sleeps.
            for (int retry = 0; retry <= BleConfig.GATT_BUSY_RETRY_COUNT; retry++) {
                started = g.readCharacteristic(char_);
                if (started) break;
                if (retry < BleConfig.GATT_BUSY_RETRY_COUNT) {
                    bridgeLog("W", "GATT", "READ 0x" + shortId + " GATT 忙，等待后重试 (" + (retry + 1) + "/" + BleConfig.GATT_BUSY_RETRY_COUNT + ")");
                    Thread.sleep(BleConfig.GATT_BUSY_RETRY_INTERVAL);
                    // Checked after each sleep, so a link that dropped during the wait ends the
                    // loop with 1007 instead of further attempts.
                    if (!connected) {
                        throw new BleGattException(1007, "等待重试期间断连");
                    }
                }
            }
            if (!started) {
                bridgeLog("W", "GATT", "READ 0x" + shortId + " GATT_BUSY 卡死 → 强制断连重置");
                // The stack refused the read on every attempt, so the link is torn down through
                // the same path as a timeout. That path posts the 3 s watchdog.
                forceDisconnectOnTimeout("READ_BUSY 0x" + shortId);
                throw new BleGattException(1005, "读取发起失败（GATT 忙 → 已强制断连重置）");
            }

            // releasePendingOps can also open the latch early without setting success. A
            // disconnect during the wait therefore throws 1002 with status 0, not 1007.
            boolean ok = pending.latch.await(BleConfig.GATT_READ_TIMEOUT, TimeUnit.MILLISECONDS);
            long elapsed = System.currentTimeMillis() - opStart;
            if (!ok) {
                bridgeLog("W", "GATT", "READ 0x" + shortId + " TIMEOUT " + elapsed + "ms → 强制断连重置");
                forceDisconnectOnTimeout("READ 0x" + shortId);
                throw new BleGattException(1005, "读取超时: " + elapsed + "ms");
            }
            if (!pending.success) {
                bridgeLog("W", "GATT", "READ 0x" + shortId + " FAIL " + elapsed + "ms status=" + pending.status);
                throw new BleGattException(1002, "读取失败: status=" + pending.status);
            }
            // Reached when the read succeeded but returned null data, which only expectedLength 0
            // accepts.
            if (pending.value == null) {
                bridgeLog("W", "GATT", "READ 0x" + shortId + " 空数据 " + elapsed + "ms");
                throw new BleGattException(1002, "读取返回空数据");
            }
            bridgeLog("D", "GATT", "READ 0x" + shortId + " OK " + elapsed + "ms");
            return pending.value;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BleGattException(1002, "读取被中断");
        } finally {
            // The entry is removed on every exit path, so a late callback for this read finds
            // nothing to update.
            pendingReads.remove(key);
        }
    }

    /**
     * 异步读取当前连接的远端 RSSI
     * <p>
     * 调用方在 onSuccess 回调里拿到 RSSI 值（dBm）。
     * 超过 GATT_READ_TIMEOUT 未回调则通过 {@link RssiCallback#onError} 告知调用方。
     *
     * @param callback 异步回调（同时最多一个 pending）
     */
    @SuppressLint("MissingPermission")
    public void readRssiAsync(RssiCallback callback) {
        BluetoothGatt g = gatt;
        if (g == null || !connected) {
            // The callback must not be null, because every outcome, including this one, is
            // delivered through it on the calling thread.
            callback.onError(1007, "未连接");
            return;
        }
        // A second request made while one is outstanding is refused at once with 1002, and the
        // first request is left untouched.
        if (!pendingRssiCb.compareAndSet(null, callback)) {
            callback.onError(1002, "RSSI 读取进行中，请稍后再试");
            return;
        }
        boolean ok;
        try {
            ok = g.readRemoteRssi();
        } catch (SecurityException e) {
            // compareAndSet with this callback clears only this call's own slot, never one
            // registered by a later request.
            pendingRssiCb.compareAndSet(callback, null);
            callback.onError(1008, "BLE 权限被拒: " + e.getMessage());
            return;
        } catch (Exception e) {
            pendingRssiCb.compareAndSet(callback, null);
            callback.onError(1002, "RSSI 读取异常: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return;
        }
        if (!ok) {
            pendingRssiCb.compareAndSet(callback, null);
            callback.onError(1002, "RSSI 读取发起失败（GATT 忙）");
            return;
        }
        // 超时 runnable
        Runnable timeout = () -> {
            RssiCallback cb = pendingRssiCb.getAndSet(null);
            pendingRssiTimeoutRunnable = null;
            if (cb != null) {
                bridgeLog("W", "GATT", "READ_RSSI TIMEOUT");
                cb.onError(1005, "RSSI 读取超时");
            }
            // 已被 onReadRemoteRssi 消费（cb == null）：静默忽略
        };
        pendingRssiTimeoutRunnable = timeout;
        mainHandler.postDelayed(timeout, BleConfig.GATT_READ_TIMEOUT);
    }

    /**
     * 异步手动协商 MTU（调用方按需触发）
     *
     * @param mtu      期望协商的 MTU 值（实际协商结果由系统决策）
     * @param callback 回调，onSuccess 返回系统协商后的真实 MTU 值
     */
    @SuppressLint("MissingPermission")
    public void requestMtuAsync(int mtu, MtuCallback callback) {
        BluetoothGatt g = gatt;
        if (g == null || !connected) {
            // Shares the connection checks and the single-slot rule of readRssiAsync, including
            // its 1007, 1008 and 1002 codes.
            callback.onError(1007, "未连接");
            return;
        }
        if (!pendingMtuCb.compareAndSet(null, callback)) {
            callback.onError(1002, "MTU 协商进行中，请稍后再试");
            return;
        }
        boolean ok;
        try {
            ok = g.requestMtu(mtu);
        } catch (SecurityException e) {
            pendingMtuCb.compareAndSet(callback, null);
            callback.onError(1008, "BLE 权限被拒: " + e.getMessage());
            return;
        } catch (Exception e) {
            pendingMtuCb.compareAndSet(callback, null);
            callback.onError(1002, "MTU 协商异常: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return;
        }
        if (!ok) {
            pendingMtuCb.compareAndSet(callback, null);
            callback.onError(1002, "MTU 协商发起失败（GATT 忙）");
            return;
        }
        // Uses GATT_READ_TIMEOUT as its limit. A result that wins the race leaves the slot empty,
        // so this runnable then does nothing.
        Runnable timeout = () -> {
            MtuCallback cb = pendingMtuCb.getAndSet(null);
            pendingMtuTimeoutRunnable = null;
            if (cb != null) {
                bridgeLog("W", "GATT", "REQUEST_MTU TIMEOUT");
                cb.onError(1005, "MTU 协商超时");
            }
        };
        pendingMtuTimeoutRunnable = timeout;
        mainHandler.postDelayed(timeout, BleConfig.GATT_READ_TIMEOUT);
    }

    /** 取消 MTU 协商超时 Runnable */
    private void cancelMtuTimeout() {
        // The field is cleared before removal, so a timeout runnable that is already running has
        // no stale reference left to cancel.
        Runnable r = pendingMtuTimeoutRunnable;
        pendingMtuTimeoutRunnable = null;
        if (r != null) {
            mainHandler.removeCallbacks(r);
        }
    }

    /** 取消 RSSI 读取超时 Runnable */
    private void cancelRssiTimeout() {
        Runnable r = pendingRssiTimeoutRunnable;
        pendingRssiTimeoutRunnable = null;
        if (r != null) {
            mainHandler.removeCallbacks(r);
        }
    }

    /**
     * 同步写入特征值（ACK 模式阻塞直到 ACK 或超时）
     * <p>
     * 协议无关：要发的字节由调用方（业务层）自行拼装。
     * 写类型由特征属性决定：支持 WriteNoResponse 时一律走 NO_RESPONSE，否则走 Write Request（带 ACK）。
     *
     * @param data        要写入的字节序列
     * @param noResponse  调用方期望的写类型；为 false 但特征支持 WriteNoResponse 时仅记录降级日志
     */
    public void writeSync(String serviceUuid, String charUuid, byte[] data, boolean noResponse) throws BleGattException {
        BluetoothGatt g = gatt;
        if (g == null || !connected) {
            throw new BleGattException(1007, "未连接");
        }

        BluetoothGattCharacteristic char_ = findCharacteristic(serviceUuid, charUuid);
        if (char_ == null) {
            throw new BleGattException(1004, "特征值未找到: " + serviceUuid + ":" + charUuid);
        }

        // Fails with 1002 only when neither WRITE nor WRITE_NO_RESPONSE is present.
        int props = char_.getProperties();
        if ((props & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) == 0) {
            String shortId = charUuid.length() >= 8 ? charUuid.substring(4, 8) : charUuid;
            throw new BleGattException(1002, "特征值不支持 WRITE (0x" + shortId + ")");
        }

        // 特征支持 WriteNoResponse 时固定走 NO_RESPONSE
        boolean supportsNoResponse = (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        // The write type comes from the properties, not from noResponse. WRITE only gives an
        // acknowledged write, even when noResponse is true. WRITE plus WRITE_NO_RESPONSE gives an
        // unacknowledged write, even when noResponse is false.
        int writeType = supportsNoResponse
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        if (!noResponse && supportsNoResponse) {
            // 调用方要求 ACK（noResponse=false），但特征支持 WriteNoResponse，实际降级为无响应写
            bridgeLog("W", "GATT", "WRITE noResponse=false 降级为 NO_RESPONSE (特征支持 WriteNoResponse，mValue 竞态规避)");
        }

        String key = serviceUuid.toLowerCase() + ":" + charUuid.toLowerCase();
        String shortId = charUuid.length() >= 8 ? charUuid.substring(4, 8).toUpperCase() : charUuid;
        String modeTag = (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ? "noACK" : "ACK";
        long opStart = System.currentTimeMillis();

        // noACK 模式不等待 onCharacteristicWrite，无需注册 pendingWrites
        if (writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
            // GATT 忙时按固定间隔重试
            boolean started = false;
            for (int retry = 0; retry <= BleConfig.GATT_BUSY_RETRY_COUNT; retry++) {
                started = writeCharacteristicCompat(g, char_, data, writeType);
                if (started) break;
                if (retry < BleConfig.GATT_BUSY_RETRY_COUNT) {
                    bridgeLog("W", "GATT", "WRITE 0x" + shortId + " " + modeTag + " GATT 忙，等待后重试 (" + (retry + 1) + "/" + BleConfig.GATT_BUSY_RETRY_COUNT + ")");
                    try {
                        Thread.sleep(BleConfig.GATT_BUSY_RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new BleGattException(1002, "写入被中断");
                    }
                    if (!connected) {
                        throw new BleGattException(1007, "等待重试期间断连");
                    }
                }
            }
            // The elapsed time covers only the retries and sleeps, because no reply is awaited.
            long elapsed = System.currentTimeMillis() - opStart;
            if (!started) {
                bridgeLog("W", "GATT", "WRITE 0x" + shortId + " GATT_BUSY 卡死 → 强制断连重置");
                forceDisconnectOnTimeout("WRITE_BUSY 0x" + shortId);
                throw new BleGattException(1005, "写入发起失败（GATT 忙 → 已强制断连重置）");
            }
            // noACK 仅表示写请求已被系统接受，不代表对端已收到
            bridgeLog("D", "GATT", "WRITE 0x" + shortId + " " + modeTag + " OK " + elapsed + "ms len=" + data.length);
            return;
        }

        // Registered only for acknowledged writes, before the first attempt, so a fast
        // onCharacteristicWrite still finds its entry.
        PendingOp pending = new PendingOp();
        pendingWrites.put(key, pending);

        try {
            // GATT 忙时按固定间隔重试
            boolean started = false;
            for (int retry = 0; retry <= BleConfig.GATT_BUSY_RETRY_COUNT; retry++) {
                started = writeCharacteristicCompat(g, char_, data, writeType);
                if (started) break;
                if (retry < BleConfig.GATT_BUSY_RETRY_COUNT) {
                    bridgeLog("W", "GATT", "WRITE 0x" + shortId + " " + modeTag + " GATT 忙，等待后重试 (" + (retry + 1) + "/" + BleConfig.GATT_BUSY_RETRY_COUNT + ")");
                    try {
                        Thread.sleep(BleConfig.GATT_BUSY_RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new BleGattException(1002, "写入被中断");
                    }
                    if (!connected) {
                        throw new BleGattException(1007, "等待重试期间断连");
                    }
                }
            }
            if (!started) {
                bridgeLog("W", "GATT", "WRITE 0x" + shortId + " ACK GATT_BUSY 卡死 → 强制断连重置");
                forceDisconnectOnTimeout("WRITE_BUSY 0x" + shortId);
                throw new BleGattException(1005, "写入发起失败（GATT 忙 → 已强制断连重置）");
            }

            // Uses GATT_WRITE_TIMEOUT. On timeout the link is forced down, as for a read.
            boolean ok = pending.latch.await(BleConfig.GATT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
            long elapsed = System.currentTimeMillis() - opStart;
            if (!ok) {
                bridgeLog("W", "GATT", "WRITE 0x" + shortId + " ACK TIMEOUT " + elapsed + "ms");
                forceDisconnectOnTimeout("WRITE 0x" + shortId);
                throw new BleGattException(1005, "写入超时: " + elapsed + "ms");
            }
            // When releasePendingOps released the latch, success is false and status is still 0,
            // so the failure message shows status=0.
            if (!pending.success) {
                bridgeLog("W", "GATT", "WRITE 0x" + shortId + " ACK FAIL " + elapsed + "ms status=" + pending.status);
                throw new BleGattException(1002, "写入失败: status=" + pending.status);
            }
            bridgeLog("D", "GATT", "WRITE 0x" + shortId + " " + modeTag + " OK " + elapsed + "ms len=" + data.length);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BleGattException(1002, "写入等待被中断");
        } finally {
            pendingWrites.remove(key);
        }
    }

    // ========== Sync Subscribe（CCCD 写入）==========

    /**
     * 同步订阅 Notify（写 CCCD ENABLE_NOTIFICATION_VALUE 或 ENABLE_INDICATION_VALUE）
     */
    public void subscribeSync(String serviceUuid, String charUuid) throws BleGattException {
        BluetoothGatt g = gatt;
        if (g == null || !connected) {
            throw new BleGattException(1007, "未连接");
        }

        BluetoothGattCharacteristic char_ = findCharacteristic(serviceUuid, charUuid);
        if (char_ == null) {
            throw new BleGattException(1004, "特征值未找到: " + serviceUuid + ":" + charUuid);
        }

        String key = serviceUuid.toLowerCase() + ":" + charUuid.toLowerCase();
        String shortId = charUuid.length() >= 8 ? charUuid.substring(4, 8).toUpperCase() : charUuid;
        long opStart = System.currentTimeMillis();

        // 1. 本地通知：setCharacteristicNotification
        if (!g.setCharacteristicNotification(char_, true)) {
            throw new BleGattException(1002, "本地通知启用失败 0x" + shortId);
        }

        // 2. 写 CCCD descriptor
        BluetoothGattDescriptor desc = char_.getDescriptor(CCCD_UUID);
        if (desc == null) {
            throw new BleGattException(1002, "CCCD descriptor 未找到 0x" + shortId);
        }

        byte[] value;
        int props = char_.getProperties();
        // NOTIFY takes precedence, so a characteristic with both properties is subscribed as
        // notify.
        if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
            value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            throw new BleGattException(1002, "特征值不支持 notify/indicate 0x" + shortId);
        }

        PendingOp pending = new PendingOp();
        // The entry is put after all checks pass, so the early exceptions above leave nothing to
        // clean up.
        pendingSubscribes.put(key, pending);

        try {
            // GATT 忙时按固定间隔重试
            boolean started = false;
            for (int retry = 0; retry <= BleConfig.GATT_BUSY_RETRY_COUNT; retry++) {
                started = writeDescriptorCompat(g, desc, value);
                if (started) break;
                if (retry < BleConfig.GATT_BUSY_RETRY_COUNT) {
                    bridgeLog("W", "GATT", "SUBSCRIBE 0x" + shortId + " GATT 忙，等待后重试 (" + (retry + 1) + "/" + BleConfig.GATT_BUSY_RETRY_COUNT + ")");
                    Thread.sleep(BleConfig.GATT_BUSY_RETRY_INTERVAL);
                    if (!connected) {
                        throw new BleGattException(1007, "等待重试期间断连");
                    }
                }
            }
            // Unlike read and write, running out of retries here throws 1002 and leaves the link
            // up; only a timeout forces a disconnect.
            if (!started) {
                throw new BleGattException(1002, "CCCD 写入发起失败（GATT 忙，重试 "
                        + BleConfig.GATT_BUSY_RETRY_COUNT + " 次均失败） 0x" + shortId);
            }

            // Completed by onDescriptorWrite for the CCCD of this same characteristic.
            boolean ok = pending.latch.await(BleConfig.GATT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
            long elapsed = System.currentTimeMillis() - opStart;
            if (!ok) {
                bridgeLog("W", "GATT", "SUBSCRIBE 0x" + shortId + " TIMEOUT " + elapsed + "ms");
                forceDisconnectOnTimeout("SUBSCRIBE 0x" + shortId);
                throw new BleGattException(1005, "订阅超时: " + elapsed + "ms");
            }
            if (!pending.success) {
                bridgeLog("W", "GATT", "SUBSCRIBE 0x" + shortId + " FAIL " + elapsed + "ms status=" + pending.status);
                throw new BleGattException(1002, "订阅失败: status=" + pending.status);
            }
            bridgeLog("I", "GATT", "通知已启用(sync) 0x" + shortId + " " + elapsed + "ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BleGattException(1002, "订阅被中断");
        } finally {
            pendingSubscribes.remove(key);
        }
    }

    /**
     * 同步取消订阅 Notify（写 CCCD DISABLE_NOTIFICATION_VALUE）
     */
    public void unsubscribeSync(String serviceUuid, String charUuid) throws BleGattException {
        BluetoothGatt g = gatt;
        if (g == null || !connected) {
            throw new BleGattException(1007, "未连接");
        }

        BluetoothGattCharacteristic char_ = findCharacteristic(serviceUuid, charUuid);
        if (char_ == null) {
            throw new BleGattException(1004, "特征值未找到: " + serviceUuid + ":" + charUuid);
        }

        String key = serviceUuid.toLowerCase() + ":" + charUuid.toLowerCase();
        String shortId = charUuid.length() >= 8 ? charUuid.substring(4, 8).toUpperCase() : charUuid;
        long opStart = System.currentTimeMillis();

        // 1. 关闭本地通知
        g.setCharacteristicNotification(char_, false);

        // 2. 写 CCCD → DISABLE_NOTIFICATION_VALUE
        BluetoothGattDescriptor desc = char_.getDescriptor(CCCD_UUID);
        if (desc == null) {
            throw new BleGattException(1002, "CCCD descriptor 未找到 0x" + shortId);
        }
        // The disable value is written whether the subscription used notify or indicate.
        byte[] value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        PendingOp pending = new PendingOp();
        pendingSubscribes.put(key, pending);

        try {
            // GATT 忙时按固定间隔重试
            boolean started = false;
            for (int retry = 0; retry <= BleConfig.GATT_BUSY_RETRY_COUNT; retry++) {
                started = writeDescriptorCompat(g, desc, value);
                if (started) break;
                if (retry < BleConfig.GATT_BUSY_RETRY_COUNT) {
                    bridgeLog("W", "GATT", "UNSUBSCRIBE 0x" + shortId + " GATT 忙，等待后重试 (" + (retry + 1) + "/" + BleConfig.GATT_BUSY_RETRY_COUNT + ")");
                    Thread.sleep(BleConfig.GATT_BUSY_RETRY_INTERVAL);
                    if (!connected) {
                        throw new BleGattException(1007, "等待重试期间断连");
                    }
                }
            }
            // As in subscribeSync, exhausting the retries throws 1002 without forcing a
            // disconnect.
            if (!started) {
                throw new BleGattException(1002, "CCCD 写入发起失败（GATT 忙） 0x" + shortId);
            }

            boolean ok = pending.latch.await(BleConfig.GATT_WRITE_TIMEOUT, TimeUnit.MILLISECONDS);
            long elapsed = System.currentTimeMillis() - opStart;
            if (!ok) {
                bridgeLog("W", "GATT", "UNSUBSCRIBE 0x" + shortId + " TIMEOUT " + elapsed + "ms");
                forceDisconnectOnTimeout("UNSUBSCRIBE 0x" + shortId);
                throw new BleGattException(1005, "取消订阅超时: " + elapsed + "ms");
            }
            if (!pending.success) {
                bridgeLog("W", "GATT", "UNSUBSCRIBE 0x" + shortId + " FAIL " + elapsed + "ms status=" + pending.status);
                throw new BleGattException(1002, "取消订阅失败: status=" + pending.status);
            }
            bridgeLog("I", "GATT", "通知已禁用(sync) 0x" + shortId + " " + elapsed + "ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BleGattException(1002, "取消订阅被中断");
        } finally {
            pendingSubscribes.remove(key);
        }
    }

    // ========== 内部方法 ==========

    private void cacheServices(BluetoothGatt g) {
        // 局部构建完整缓存表后一次性替换实例字段，其他线程不会观察到半成品。
        ConcurrentHashMap<String, BluetoothGattCharacteristic> newCache = new ConcurrentHashMap<>();
        // Both the cache and the JSON are built locally and then assigned, so other threads see
        // either the old tables or the complete new ones.
        JSONArray newJson = new JSONArray();
        List<BluetoothGattService> services = g.getServices();
        // An empty or null list still installs empty tables and returns normally, so onDeviceReady
        // fires with an empty service array.
        if (services == null || services.isEmpty()) {
            bridgeLog("E", "GATT", "服务发现为空: device=" + g.getDevice().getAddress());
            characteristicCache = newCache;
            servicesJson = newJson;
            return;
        }
        for (BluetoothGattService service : services) {
            String svcUuid = service.getUuid().toString().toLowerCase();
            JSONObject svcJson = new JSONObject();
            svcJson.put("uuid", svcUuid);
            JSONArray chars = new JSONArray();

            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                String charUuid = ch.getUuid().toString().toLowerCase();
                String cacheKey = svcUuid + ":" + charUuid;
                // If two characteristics in one service share a UUID, the later one replaces the
                // earlier under the same key.
                newCache.put(cacheKey, ch);

                JSONObject chJson = new JSONObject();
                chJson.put("uuid", charUuid);
                // Each characteristic entry is shaped {uuid, properties}, with properties from
                // propertiesMaskToArray, for example ["read","notify"].
                chJson.put("properties", propertiesMaskToArray(ch.getProperties()));
                chars.add(chJson);
            }

            svcJson.put("characteristics", chars);
            newJson.add(svcJson);
        }
        // 一次性整体替换，保证观察到完整缓存
        characteristicCache = newCache;
        servicesJson = newJson;
        bridgeLog("I", "GATT", "服务发现完成: " + services.size()
                + " 个服务, " + characteristicCache.size() + " 个特征值");
        // 打印每个特征值的 properties
        StringBuilder sb = new StringBuilder("特征值 Properties:\n");
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                // UUID.toString always yields the 36-character form, so characters 4 to 7 exist
                // without a length check.
                String id = ch.getUuid().toString().substring(4, 8).toUpperCase();
                int props = ch.getProperties();
                StringBuilder flags = new StringBuilder();
                if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0) flags.append("Read ");
                if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) flags.append("WriteACK ");
                if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) flags.append("WriteNoACK ");
                if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) flags.append("Notify ");
                if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) flags.append("Indicate ");
                sb.append("  0x").append(id).append(" [").append(flags.toString().trim()).append("]\n");
            }
        }
        String result = sb.toString().trim();
        Log.i(TAG, result);
        bridgeLog("I", "GATT", result);
    }

    private void clearCache() {
        // 清理本连接会话缓存，后续重新发现时干净重建；MTU 恢复默认 23。
        characteristicCache = new ConcurrentHashMap<>();
        servicesJson = null;
        // The MTU is tied to a link, so it falls back to the default for the next session.
        negotiatedMtu = 23;
    }

    /**
     * 断连或 close() 时释放所有等待中的 latch，避免调用线程永久阻塞。
     * <p>
     * 被唤醒的 *Sync() 调用方看到 success=false 后抛出 BleGattException。
     * RSSI / MTU 异步回调以 1007 错误通知。
     */
    private void releasePendingOps(String reason) {
        // countDown without touching success leaves it false, so each woken sync caller throws.
        // Clearing the maps afterwards makes their own removal in finally a no-op.
        for (PendingOp op : pendingReads.values()) {
            op.latch.countDown();
        }
        pendingReads.clear();
        for (PendingOp op : pendingWrites.values()) {
            op.latch.countDown();
        }
        pendingWrites.clear();
        for (PendingOp op : pendingSubscribes.values()) {
            op.latch.countDown();
        }
        pendingSubscribes.clear();
        // RSSI / MTU 异步 pending 一并取消，避免泄漏引用 + 回调永远不触发
        cancelRssiTimeout();
        // Pending async callbacks are completed with 1007 on whatever thread called this method,
        // which is the callback thread, the main thread or the thread that called close().
        RssiCallback rcb = pendingRssiCb.getAndSet(null);
        if (rcb != null) {
            rcb.onError(1007, "RSSI 读取被中断: " + reason);
        }
        cancelMtuTimeout();
        MtuCallback mcb = pendingMtuCb.getAndSet(null);
        if (mcb != null) {
            mcb.onError(1007, "MTU 协商被中断: " + reason);
        }
        bridgeLog("D", "GATT", "所有 pending 操作已释放: " + reason);
    }

    /**
     * 写 characteristic 跨 API 兼容包装。
     * <p>
     * API 33+ 用新 API: {@code writeCharacteristic(char, data, writeType)}
     * <p>
     * API < 33 用 legacy 三步法: {@code setWriteType(writeType) + setValue(data)
     * + writeCharacteristic(char)}。
     *
     * @return true = 写请求已被系统接受，false = 系统拒绝
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "MissingPermission"})
    private boolean writeCharacteristicCompat(BluetoothGatt g,
                                              BluetoothGattCharacteristic char_,
                                              byte[] data,
                                              int writeType) {
        // On API 33+ the call returns a status code, and only GATT_SUCCESS counts as accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return g.writeCharacteristic(char_, data, writeType)
                    == BluetoothGatt.GATT_SUCCESS;
        }
        // Older APIs need the write type and value stored on the characteristic object before
        // writeCharacteristic sends it.
        char_.setWriteType(writeType);
        char_.setValue(data);
        return g.writeCharacteristic(char_);
    }

    /**
     * 写 CCCD descriptor 跨 API 兼容包装。语义同 {@link #writeCharacteristicCompat}。
     *
     * @param value CCCD 值常量：{@link BluetoothGattDescriptor#ENABLE_NOTIFICATION_VALUE} /
     *              {@link BluetoothGattDescriptor#ENABLE_INDICATION_VALUE} /
     *              {@link BluetoothGattDescriptor#DISABLE_NOTIFICATION_VALUE}
     */
    @SuppressWarnings("deprecation")
    @SuppressLint({"NewApi", "MissingPermission"})
    private boolean writeDescriptorCompat(BluetoothGatt g,
                                          BluetoothGattDescriptor desc,
                                          byte[] value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Follows the same split as writeCharacteristicCompat: on API 33+ the value is passed
            // directly; before that it is first stored on the descriptor.
            return g.writeDescriptor(desc, value) == BluetoothGatt.GATT_SUCCESS;
        }
        desc.setValue(value);
        return g.writeDescriptor(desc);
    }

    /** 取消断连看门狗并清空引用 */
    private void cancelDisconnectWatchdog() {
        // A null field means no watchdog is pending, so nothing is removed.
        Runnable r = pendingDisconnectWatchdog;
        if (r != null) {
            mainHandler.removeCallbacks(r);
            pendingDisconnectWatchdog = null;
        }
    }

    // postAtTime 使用的 token，用于取消延迟的 discoverServices
    private static final Object DISCOVER_TOKEN = new Object();
    /** 取消尚未执行的 discoverServices Runnable，并清空引用 */
    private void cancelPendingDiscover() {
        // The discovery runnable was posted under this token, so removing by token clears it
        // without needing the runnable reference.
        mainHandler.removeCallbacksAndMessages(DISCOVER_TOKEN);
        pendingDiscoverRunnable = null;
    }

    /**
     * readSync/writeSync/subscribeSync/unsubscribeSync 超时或 GATT 忙卡死时调用的统一强制断连重置。
     * 超时后继续复用现有 connected=true + gatt handle 只会让后续操作继续超时，
     * 因此强制断连，让业务层重新走 connect() 建立新 GATT 链。
     * <p>
     * 行为：
     * - 将 connected 置 false 并调用 g.disconnect()
     * - 启动 3s 断连看门狗，若未收到 onConnectionStateChange(DISCONNECTED) 则强制 cleanupGatt
     * + clearCache + releasePendingOps + 发 onDeviceDisconnected 事件
     *
     * @param reason 触发原因，仅用于日志
     */
    @SuppressLint("MissingPermission")
    private void forceDisconnectOnTimeout(String reason) {
        // Does nothing when there is no current gatt, because a teardown is then already under way
        // or complete.
        BluetoothGatt g = gatt;
        if (g == null) return;
        String addr = "?";
        try {
            addr = g.getDevice().getAddress();
        } catch (Exception ignore) { }
        bridgeLog("W", "GATT", reason + " 超时 → 强制断连重置 GATT 栈");
        // The flag is cleared before disconnect, so other sync calls that are retrying or just
        // starting fail with 1007 without waiting.
        connected = false;
        try {
            g.disconnect();
        } catch (Exception ignore) {
            // disconnect 失败由看门狗兜底 cleanupGatt，不需额外处理
        }
        // 启动断连看门狗
        cancelDisconnectWatchdog();
        final String addrForLog = addr;
        Runnable watchdog = () -> {
            // Runs only if no DISCONNECTED callback or new connect has changed gatt within 3 s. It
            // then reports the disconnect with status -1.
            if (gatt == g) {
                bridgeLog("W", "CONN", reason + " 超时断连看门狗触发（3s 未回调），强制清理: " + addrForLog);
                cleanupGatt(g);
                clearCache();
                releasePendingOps("timeout-watchdog");
                Long sid = gattToSid.get(g);
                ConnectionListener cl = connectionListener;
                if (cl != null) cl.onDeviceDisconnected(addrForLog, -1,
                        sid != null ? sid : 0);
            }
        };
        pendingDisconnectWatchdog = watchdog;
        mainHandler.postDelayed(watchdog, 3000L);
    }

    /**
     * 清理 GATT 连接资源：标记 gatt 为弃用（后续回调忽略），反射调用 refresh() 清除服务缓存，
     * 然后关闭连接并释放句柄。
     */
    @SuppressLint("MissingPermission")
    private void cleanupGatt(BluetoothGatt g) {
        if (g != null) {
            // 加入弃用集合，后续残留回调一律忽略（LRU 缓存兜底，即使遗漏也不会无限增长）
            deprecatedGatts.put(g, Boolean.TRUE);
            try {
                // 清除 GATT 服务缓存后关闭
                refreshGattCacheInternal(g);
                g.close();
            } catch (Exception e) {
                Log.w(TAG, "gatt.close() 异常", e);
            }
        }
        // The field is cleared only when g is the current link, so cleaning up an old instance
        // after a new connect leaves the new gatt in place.
        if (g == gatt) gatt = null;
    }

    /**
     * 判断某个 gatt 回调是否来自已弃用实例。
     * <p>
     * - null gatt 视为弃用（防御性）
     * - manager 已 closed → 任何回调都应忽略
     * - 已加入 deprecatedGatts 集合 → 不影响当前连接
     * - 当前无活跃 gatt 或 gatt 不是当前活跃实例 → 不影响当前连接
     */
    private boolean isGattDeprecated(BluetoothGatt g) {
        // Checks run from cheapest to most specific. For example, when A was replaced by B,
        // callbacks from A are dropped here because A differs from gatt, even before A has been
        // added to deprecatedGatts.
        if (g == null) return true;
        if (closed) return true;
        if (deprecatedGatts.containsKey(g)) return true;
        if (gatt == null) return true;
        return g != gatt;
    }

    /** 通过 ConnectionListener 通知连接失败（在调用线程上直接回调） */
    private void notifyConnectFailed(String address, int code, String message) {
        ConnectionListener cl = connectionListener;
        if (cl != null) {
            // Runs on the thread that detected the failure, either the caller's, the main thread
            // or the callback thread, and carries the latest connect sid.
            cl.onDeviceFailedToConnect(address, code, message, currentConnectSid);
        }
    }

    /**
     * 公开 API：调用 BluetoothGatt 隐藏方法 refresh() 清除 GATT 服务缓存。
     *
     * @return refresh() 的返回值；无当前 gatt 或反射失败（已记日志）时返回 false，不抛异常。
     */
    public boolean refreshGattCache() {
        // Acts only on the current link and returns false when there is none.
        BluetoothGatt g = gatt;
        if (g == null) return false;
        return refreshGattCacheInternal(g);
    }

    /**
     * 内部版本：反射调用 BluetoothGatt 隐藏方法 refresh() 清除 GATT 服务缓存。
     * <p>
     * 返回值：refresh() 的返回值；反射失败（方法不存在、被拦截或调用异常）时记日志并返回 false，
     * 不抛异常到 cleanup 流程。
     */
    private boolean refreshGattCacheInternal(BluetoothGatt g) {
        int api = Build.VERSION.SDK_INT;
        try {
            // getMethod finds only public methods, so a refresh that is hidden or missing ends up
            // in one of the catch branches.
            java.lang.reflect.Method m = g.getClass().getMethod("refresh");
            // invoke returns a boxed Boolean, which the cast unboxes.
            boolean ok = (boolean) m.invoke(g);
            bridgeLog("I", "GATT", "GATT 缓存清除 api=" + api + ": " + (ok ? "成功" : "失败"));
            return ok;
        } catch (NoSuchMethodException ex) {
            // blocklist 或厂商修改才会出现 NoSuchMethodException
            bridgeLog("W", "GATT", "gatt.refresh 方法不存在 api=" + api + "（可能被 Android 14+ blocklist 拦截）");
            return false;
        } catch (Exception ex) {
            // 其他反射异常 / InvocationTargetException（refresh 内抛异常）统一归类
            bridgeLog("W", "GATT", "gatt.refresh 反射失败 api=" + api + ": " + ex.getClass().getSimpleName());
            return false;
        }
    }

    /** 统一日志桥接 */
    private void bridgeLog(String level, String tag, String msg) {
        // Messages are dropped when no bridge is set; only some paths also write to Android Log.
        LogBridge lb = logBridge;
        if (lb != null) lb.log(level, tag, msg);
    }

    // ========== Properties → JSON 数组转换 ==========

    private JSONArray propertiesMaskToArray(int mask) {
        // Flags are added in a fixed order, so READ|NOTIFY always gives ["read","notify"].
        JSONArray arr = new JSONArray();
        if ((mask & BluetoothGattCharacteristic.PROPERTY_READ) != 0) arr.add("read");
        if ((mask & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) arr.add("write");
        if ((mask & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0)
            arr.add("writeNoResponse");
        if ((mask & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) arr.add("notify");
        if ((mask & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) arr.add("indicate");
        return arr;
    }

    // ========== Listener 接口 ==========

    public interface ConnectionListener {
        /**
         * servicesJson is an array of {uuid, characteristics}, and mtu is the negotiated value at
         * the moment discovery completes.
         */
        void onDeviceReady(String address, JSONArray servicesJson, int mtu, long sid);

        /**
         * status is the stack's disconnect status, or -1 when a watchdog forced the disconnect.
         */
        void onDeviceDisconnected(String address, int status, long sid);

        /**
         * Raised with codes 1000, 1006 or 1002 from connect, 1002 or 1016 from state changes, and
         * 1003 from discovery.
         */
        void onDeviceFailedToConnect(String address, int code, String errorMessage, long sid);
    }

    public interface NotifyCallback {
        void onCharacteristicNotify(String serviceUuid, String charUuid, byte[] value);
    }

    public interface LogBridge {
        void log(String level, String tag, String msg);
    }

    /**
     * 同步方法异常（readSync/writeSync 等直接抛出）。
     * code 取值：
     * 1002 = 特征值不支持对应操作 / GATT 层失败 / 被中断；
     * 1004 = 特征值未找到；
     * 1005 = 超时或 GATT 忙卡死（已强制断连）；
     * 1007 = 未连接或等待重试期间断连。
     */
    public static class BleGattException extends Exception {
        /**
         * Holds the numeric error code so callers can branch on it without parsing the message.
         */
        public final int code;

        public BleGattException(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** 异步 RSSI 读取回调：onSuccess 返回 RSSI（dBm），onError 返回错误码和消息 */
    public interface RssiCallback {
        void onSuccess(int rssi);

        void onError(int code, String message);
    }

    /** 异步 MTU 协商回调：onSuccess 返回系统协商后的真实 MTU，onError 返回错误码和消息 */
    public interface MtuCallback {
        void onSuccess(int mtu);

        void onError(int code, String message);
    }

    // ========== 内部数据结构 ==========

    /**
     * 同步读 / 写 / 订阅操作的等待状态，由 GATT 回调填充后 countDown。
     */
    private static class PendingOp {
        /**
         * Written before the op is put into the ConcurrentHashMap, so the callback thread that
         * reads it from the map sees the value.
         */
        int expectedLength;  // read 生效字段：expectedLength>0 时校验响应长度
        /**
         * GATT 回调返回的 status；读取长度不足时置为 -1。
         */
        volatile int status;
        volatile boolean success;
        volatile byte[] value;
        /**
         * A count of one means the first countDown, whether from a callback or from
         * releasePendingOps, releases the waiter, and later countDowns have no effect.
         */
        final CountDownLatch latch = new CountDownLatch(1);
    }

}
