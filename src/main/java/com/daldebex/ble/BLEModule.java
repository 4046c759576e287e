/*
 * Exposes Bluetooth Low Energy to a UniApp JavaScript layer. Scanning runs directly on the
 * platform BluetoothLeScanner, while connect, read, write, subscribe, RSSI and MTU requests go to
 * a CoolerBleManager, whose notify and connection events return through listeners installed by
 * setupObservers. Every reply to JS is built as a JSONObject and posted to mainHandler, and
 * long-lived callbacks are checked again on the main thread so a replaced callback gets no late
 * event. Blocking GATT calls run one at a time on a single daemon worker, and a per-connect
 * session id lets the listeners drop events from an older connection. initBLE must run before
 * connect or any GATT call, and destroyBLE tears down scanning, the worker, callbacks, the manager
 * and every pending main-thread post.
 */
package com.daldebex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.provider.Settings;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daldebex.util.ContextHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * BLE 模块门面（UniApp Native Module）
 *
 * - 扫描直接使用系统 BluetoothLeScanner。
 * - 连接/读写/订阅委托给 CoolerBleManager，事件经回调转发给 JS。
 */

public class BLEModule extends UniModule {


    /**
     * Set to the address passed to onDeviceReady and cleared to null in onDeviceDisconnected.
     */
    private String connectedAddress;

    /**
     * Lookup table for bytesToHex: an index from 0 to 15 gives the uppercase hex digit, so the
     * byte 0xA7 becomes 'A' and then '7'.
     */
    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Cached adapter, filled lazily by getAdapter and refreshed there whenever the cached one
     * reports disabled. It is volatile because JS methods marked uiThread = false reach it from
     * threads other than the main one.
     */
    private volatile BluetoothAdapter bluetoothAdapter;
    /**
     * Re-read from the adapter on each startScan. stopScanInternal must stop the scan on this same
     * scanner instance.
     */
    private volatile BluetoothLeScanner bleScanner;

    // 连接/读写/订阅都由它负责
    private CoolerBleManager coolerBleManager;
    /**
     * Platform callback of the latest startScan. The platform only stops a scan when stopScan is
     * given this exact object, so it must not be replaced before the previous scan is stopped.
     */
    private volatile ScanCallback nativeScanCallback;

    /**
     * JS callback for scan events. A result is delivered only if this field still holds the
     * callback captured when the result arrived.
     */
    private volatile UniJSCallback scanCallback;
    /**
     * Receives connected, disconnected and error events, and also ordinary notifications when
     * notifyCallback is unset. connect, disconnect and the connection listeners read and swap it
     * under the module lock.
     */
    private volatile UniJSCallback connectCallback;
    /** 主动断开专用回调；与 connectCallback 分离，避免 setConnectCallback 覆盖导致 disconnect 挂死 */
    private volatile UniJSCallback disconnectCallback;
    /**
     * When set, this callback takes ordinary notifications ahead of connectCallback.
     */
    private volatile UniJSCallback notifyCallback;

    /** 设备级日志专用回调（只收 UUID 0x1016 notify），与 notifyCallback 分离 */
    private volatile UniJSCallback deviceLogCallback;
    /** Native 日志桥接回调 */
    private volatile UniJSCallback logCallback;
    /**
     * notify 值按 uuid 缓存，key=uuid小写，value=hex字符串。
     * 0x1015 / 0x1020 每次都回调；其他 uuid 相同值跳过。
     */
    private final Map<String, String> lastNotifyValues = new ConcurrentHashMap<>();
    private volatile String lastLogMessage = "";

    /**
     * Every JS reply goes through this handler so callbacks run on the main thread. The watchdog,
     * the wake close and the restart timeout are posted here too, and destroyBLE clears all of
     * them in one call.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()); // 非 final，initBLE 时若为 null 可重建
    /**
     * Single daemon worker created by initBLE. write, read, subscribe and unsubscribe queue their
     * blocking manager calls here, so these calls never overlap. destroyBLE stops it with
     * shutdownNow.
     */
    private ExecutorService bleExecutor;

    /**
     * Temporary GATT opened by wakeBleStack. It is kept so destroyBLE can disconnect and close it
     * if the delayed close is removed before it runs.
     */
    private volatile BluetoothGatt pendingWakeGatt;

    /**
     * Receiver that restartAdapter registered while it waits for adapter state broadcasts. It is
     * cleared when the restart succeeds, fails or times out.
     */
    private volatile BroadcastReceiver pendingRestartReceiver;
    /**
     * Done flag shared with that restart. destroyBLE sets it so no later branch unregisters the
     * receiver again or sends a second reply.
     */
    private volatile AtomicBoolean pendingRestartDone;

    private volatile String targetConnectAddress;
    /**
     * True only between onDeviceReady and the next disconnect, failure, re-init or destroy. It
     * gates every GATT call, and queued tasks check it again because the link can drop while they
     * wait.
     */
    private volatile boolean isDeviceConnected = false;
    /**
     * stopScanInternal calls the platform stop only while this is true. onScanFailed clears it.
     */
    private volatile boolean isScanning = false;                                    // 扫描状态
    /**
     * At most one watchdog is pending at a time, because every path that arms a new one first
     * removes the previous one.
     */
    private volatile Runnable connectWatchdogRunnable;                              // 连接看门狗句柄，用于成功/失败/disconnect 后及时取消

    // connect 会话计数器。
    // 每次发起新 connect 时递增；CoolerBleManager 事件回调时携带 sid，
    // 与 activeSid 比对，不等说明是旧连接的迟到回调，直接丢弃。
    // 0 表示尚未发起过 connect，不与合法 sid (>=1) 冲突。
    private final AtomicLong connectSessionSeq = new AtomicLong(0);
    /**
     * Session id of the most recent connect. A listener event with a non-zero id that differs from
     * this is discarded. For example, after connects with ids 1 and 2, a late onDeviceReady tagged
     * 1 is dropped, while an event tagged 0 is always accepted.
     */
    private volatile long connectActiveSid = 0;

    /**
     * 获取 BluetoothAdapter（懒加载）。
     * 首次调用时创建；后续调用时若 adapter 未启用则尝试重新获取。
     */
    private BluetoothAdapter getAdapter() {
        // A cached adapter that reports disabled is swapped for a fresh one from BluetoothManager.
        // If that lookup gives null or throws, the old reference is returned unchanged.
        if (bluetoothAdapter != null) {
            try {
                if (!bluetoothAdapter.isEnabled()) {
                    // adapter 未启用，重新获取（重启后旧引用可能已失效）
                    Context ctx = getAppContext();
                    if (ctx != null) {
                        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
                        if (bm != null) {
                            BluetoothAdapter fresh = bm.getAdapter();
                            if (fresh != null) bluetoothAdapter = fresh;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            return bluetoothAdapter;
        }
        // First call: the adapter is resolved through the system BluetoothManager. A null context
        // or service leaves the field null, and null is returned.
        Context ctx = getAppContext();
        if (ctx == null) return null;
        BluetoothManager bm = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null) bluetoothAdapter = bm.getAdapter();
        return bluetoothAdapter;
    }

    // ==================== 初始化 ====================

    @UniJSMethod(uiThread = false)
    public void initBLE(UniJSCallback callback) {
        // Fails at once with code 1000 when no application context is available, before the
        // handler, adapter or executor is touched.
        Context ctx = getAppContext();
        if (ctx == null) { sendError(callback, 1000, "Context Error"); return; }

        try {
            // Recreate the handler if it is absent, since every reply posts through it.
            if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
            // Warms the adapter cache. The result is not needed here, and a null adapter does not
            // stop init.
            getAdapter();

            // 重复 initBLE 时先释放旧 CoolerBleManager，再重新创建
            if (coolerBleManager != null) {
                // The old manager is closed before it is replaced, so its listeners stop
                // delivering into this module, and its link no longer counts as connected.
                coolerBleManager.close();
                isDeviceConnected = false;
            }

            // The worker is reused across repeated initBLE calls. It is recreated only after
            // destroyBLE has shut it down.
            if (bleExecutor == null || bleExecutor.isShutdown()) {
                bleExecutor = Executors.newSingleThreadExecutor(r -> {
                    // A named thread makes the worker easy to pick out in logs and thread dumps.
                    Thread t = new Thread(r, "BLE-Worker");
                    t.setDaemon(true);
                    return t;
                });
            }

            // A new manager is built on each init. setupObservers must follow so that this
            // manager's notify and connection events reach the module.
            coolerBleManager = new CoolerBleManager(ctx);
            // CoolerBleManager 的日志经这里回流到 JS
            coolerBleManager.setLogBridge((level, tag, msg) -> bridgeLog(level, tag, msg));
            setupObservers();

            // Success is posted only after the manager, the log bridge and the observers are all
            // in place.
            sendSuccess(callback, null);
            // 不在此处推送 service；services 由 onDeviceReady 随 connected 事件一并携带。
        } catch (Throwable t) {
            // Any failure, including Errors, is reported as code 1000 with the exception class and
            // message, so the JS call is not left pending.
            Log.e("NativeBLE", "initBLE() 异常", t);
            sendError(callback, 1000, "initBLE Error: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Wires the current CoolerBleManager to this module. Notifications are deduplicated, routed to
     * the device-log channel or the ordinary channel, and posted to JS. Connection events check
     * the session id, cancel the watchdog, update the connected state and drive the connect and
     * disconnect callbacks. Each posted task checks that its target callback is still current
     * before it invokes it.
     */
    private void setupObservers() {
        // Does nothing without a manager, so it is only useful after initBLE has created one.
        if (coolerBleManager == null) return;

        coolerBleManager.setNotifyCallback((serviceUuid, charUuid, data) -> {
            // The hex form of the payload is the cache value used for duplicate detection. A null
            // payload becomes an empty string.
            String hexValue = bytesToHex(data);
            // The key is lowercased so the whitelist comparisons and the cache do not depend on
            // the case the manager reports.
            String uuidKey = charUuid.toLowerCase();

            // 白名单：0x1015(statusNotify) / 0x1020 每次必须回调，其余 UUID 值未变才跳过
            boolean isWhiteListed = uuidKey.equals("00001015-0000-1000-8000-00805f9b34fb")
                || uuidKey.equals("00001020-0000-1000-8000-00805f9b34fb");
            // Example: two 0x1016 notifications carrying 01 02 share the key and the hex "0102",
            // so the second one is dropped. A 0x1015 notification with the same bytes is still
            // delivered, because whitelisted UUIDs are never cached.
            String lastHex = lastNotifyValues.get(uuidKey);
            if (!isWhiteListed && hexValue.equals(lastHex)) return;
            // Only non-whitelisted values are stored, so the whitelisted UUIDs never enter the
            // cache.
            if (!isWhiteListed) lastNotifyValues.put(uuidKey, hexValue);

            // statusNotify 每次必打（带原始 hex），便于按位核对
            if (uuidKey.equals("00001015-0000-1000-8000-00805f9b34fb")) {
                // Logged before routing, so each 0x1015 value reaches the log bridge even when no
                // notify or connect callback is set.
                bridgeLog("I", "NOTIFY", "statusNotify(0x1015) 收到: " + hexValue);
            }

            // 设备级日志专用通道（0x1016）
            if (uuidKey.equals("00001016-0000-1000-8000-00805f9b34fb")) {
                // The callback is captured once. The posted task drops the event if
                // setDeviceLogCallback or destroyBLE replaced it while the task waited.
                final UniJSCallback cb = deviceLogCallback;
                if (cb != null) {
                    mainHandler.post(() -> {
                        if (deviceLogCallback != cb) return;
                        JSONObject result = new JSONObject();
                        result.put("type", "notification");
                        result.put("service", serviceUuid);
                        result.put("characteristic", charUuid);
                        result.put("value", bytesToIntArray(data));
                        cb.invokeAndKeepAlive(result);
                    });
                }
                // 0x1016 values stop here even when no device-log callback is set, so they never
                // reach notifyCallback or connectCallback.
                return; // 不走普通通道
            }

            // 普通通道：优先 notifyCallback，否则 connectCallback
            UniJSCallback target = (notifyCallback != null) ? notifyCallback : connectCallback;
            if (target == null) return;
            mainHandler.post(() -> {
                if (notifyCallback != target && connectCallback != target) return;
                JSONObject result = new JSONObject();
                result.put("type", "notification");
                result.put("service", serviceUuid);
                result.put("characteristic", charUuid);
                // The value is sent as unsigned ints from 0 to 255, so the byte -1 becomes 255.
                result.put("value", bytesToIntArray(data));
                // invokeAndKeepAlive keeps the JS callback usable for later events, while invoke
                // in sendSuccess and sendError makes the call its last reply.
                target.invokeAndKeepAlive(result);
            });
        });

        coolerBleManager.setConnectionListener(new CoolerBleManager.ConnectionListener() {
            @Override
            public void onDeviceReady(String address, JSONArray services, int mtu, long sessionId) {
                // session 校验：sid != 0 且与 active 不等 → 旧连接的迟到回调，丢弃
                if (sessionId != 0 && sessionId != connectActiveSid) {
                    Log.w("NativeBLE", "onDeviceReady stale sid dropped: sid=" + sessionId + ", active=" + connectActiveSid);
                    return;
                }
                // 连接成功，取消看门狗
                if (connectWatchdogRunnable != null) {
                    // Cancelling the timeout here stops it from reporting Connect Timeout after a
                    // successful link.
                    mainHandler.removeCallbacks(connectWatchdogRunnable);
                    connectWatchdogRunnable = null;
                }
                // 重连场景下避免旧值误判，清空缓存
                lastNotifyValues.clear();
                connectedAddress = address;
                // Set before the event is posted, so write, read and subscribe are accepted once
                // ready is seen, even while the JS event is still queued.
                isDeviceConnected = true;

                // Read under the module lock, the same lock connect and disconnect hold while they
                // swap this callback.
                final UniJSCallback cb; synchronized (BLEModule.this) { cb = connectCallback; }
                if (cb == null) return;
                mainHandler.post(() -> {
                    // 派发前再校验一次，回调可能已在排队期间被替换
                    synchronized (BLEModule.this) {
                        if (connectCallback != cb) return;
                    }
                    JSONObject result = new JSONObject();
                    result.put("type", "connected");
                    result.put("address", address);
                    result.put("mtu", mtu);
                    result.put("services", services);
                    cb.invokeAndKeepAlive(result);
                });
            }

            @Override
            public void onDeviceDisconnected(String address, int statusCode, long sessionId) {
                // session 校验（同 onDeviceReady）
                if (sessionId != 0 && sessionId != connectActiveSid) {
                    Log.w("NativeBLE", "onDeviceDisconnected stale sid dropped: sid=" + sessionId + ", active=" + connectActiveSid);
                    return;
                }
                // Also cancels the watchdog, so an attempt that ends in a disconnection cannot
                // later be reported as a timeout.
                if (connectWatchdogRunnable != null) {
                    mainHandler.removeCallbacks(connectWatchdogRunnable);
                    connectWatchdogRunnable = null;
                }
                isDeviceConnected = false;
                lastNotifyValues.clear(); // 断开后清空 notify 缓存
                connectedAddress = null;

                // disconnect 专用回调优先；无则降级为 connect 回调 type=disconnected
                final UniJSCallback dcb; final UniJSCallback fcb;
                // disconnectCallback is taken and cleared in one step so a disconnect reply is
                // sent only once. connectCallback serves only as the fallback when no explicit
                // disconnect is waiting.
                synchronized (BLEModule.this) {
                    dcb = disconnectCallback;
                    disconnectCallback = null;
                    fcb = (dcb == null) ? connectCallback : null;
                }
                if (dcb != null) {
                    // The disconnect caller gets a plain success, and the connect callback gets no
                    // disconnected event in this case.
                    sendSuccess(dcb, null);
                } else if (fcb != null) {
                    final String safeAddr = (address != null) ? address : ""; // null 时传空串
                    mainHandler.post(() -> {
                        // 回调已被替换时直接丢弃
                        synchronized (BLEModule.this) { if (connectCallback != fcb) return; }
                        // Example: status code 8 is sent as the reason "8", a string rather than a
                        // number, and a null address is sent as "".
                        JSONObject result = new JSONObject();
                        result.put("type", "disconnected");
                        result.put("address", safeAddr);
                        // 纯数字串
                        result.put("reason", String.valueOf(statusCode));
                        fcb.invokeAndKeepAlive(result);
                    });
                }
            }

            @Override
            public void onDeviceFailedToConnect(String address, int errorCode, String errMsg, long sessionId) {
                // session 校验（同 onDeviceReady）
                if (sessionId != 0 && sessionId != connectActiveSid) {
                    Log.w("NativeBLE", "onDeviceFailedToConnect stale sid dropped: sid=" + sessionId + ", active=" + connectActiveSid);
                    return;
                }
                // 连接失败，取消看门狗
                if (connectWatchdogRunnable != null) {
                    mainHandler.removeCallbacks(connectWatchdogRunnable);
                    connectWatchdogRunnable = null;
                }
                // The notify cache and connectedAddress are left as they are here. Only the
                // connected flag and the watchdog are reset on failure.
                isDeviceConnected = false;
                final UniJSCallback fcb; synchronized (BLEModule.this) { fcb = connectCallback; }
                if (fcb != null) {
                    mainHandler.post(() -> {
                        // 失败后不再向该 cb 派发后续事件
                        synchronized (BLEModule.this) {
                            // Cleared under the lock before the error is delivered, so later
                            // events of this attempt no longer reach this callback.
                            if (connectCallback != fcb) return;
                            connectCallback = null;
                        }
                        JSONObject result = new JSONObject();
                        result.put("type", "error");
                        result.put("code", errorCode);
                        result.put("message", "Connect Failed: " + errMsg);
                        fcb.invokeAndKeepAlive(result);
                    });
                }
            }
        });
    }

    // ==================== 环境检查 ====================

    @UniJSMethod(uiThread = false)
    public void checkBluetoothEnvironment(UniJSCallback callback) {
        // Reports readiness as a single code inside a type=success object. The checks run in
        // order: adapter missing gives 1013, adapter off gives 1006, location services off gives
        // 1009, missing permissions give 1008 with a permissions list, and otherwise the code is
        // 0. The first failing check decides the reply.
        Context ctx = getAppContext();
        BluetoothAdapter adapter = getAdapter();
        // 只返回结构化错误码，不做 UI 引导
        JSONObject result = new JSONObject();
        result.put("type", "success");

        // Unlike sendSuccess, these replies invoke the callback directly on the calling thread,
        // without posting.
        if (adapter == null) { result.put("code", 1013); callback.invoke(result); return; }
        if (!adapter.isEnabled()) { result.put("code", 1006); callback.invoke(result); return; }

        // 检查位置服务（Android 12+ 若 BLUETOOTH_SCAN 声明了 neverForLocation，跳过位置服务检查和位置权限）
        boolean requireLocation = true;
        // On Android 12 and later, a BLUETOOTH_SCAN declaration with neverForLocation removes both
        // the location-services check and the fine-location permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requireLocation = !hasNeverForLocationFlag(ctx);
        }
        if (requireLocation) {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            boolean locationEnabled = false;
            // An exception while querying is logged and treated as location off, so the result
            // becomes 1009.
            try { locationEnabled = lm.isLocationEnabled(); } catch (Exception e) { Log.w("NativeBLE", "检查定位状态异常: " + e.getMessage()); }
            if (!locationEnabled) { result.put("code", 1009); callback.invoke(result); return; }
        }

        // 检查蓝牙 + 位置权限，返回缺失的 permissions 列表
        List<String> missingPermissions = new ArrayList<>();
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT only exist as runtime permissions from Android 12.
        // On earlier versions only fine location is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(android.Manifest.permission.BLUETOOTH_SCAN);
            if (ctx.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                missingPermissions.add(android.Manifest.permission.BLUETOOTH_CONNECT);
        }
        // Example: on Android 12 without neverForLocation, with BLUETOOTH_CONNECT and fine
        // location both denied, the reply is code 1008 with those two permission names.
        if (requireLocation && ctx.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            missingPermissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (!missingPermissions.isEmpty()) {
            result.put("code", 1008);
            result.put("permissions", missingPermissions);
            callback.invoke(result);
            return;
        }

        result.put("code", 0); callback.invoke(result);
    }

    /**
     * 检查 BLUETOOTH_SCAN 权限是否声明了 neverForLocation flag。
     * Android 12+ 权限 flag 中 neverForLocation = 0x10000。
     */
    private boolean hasNeverForLocationFlag(Context ctx) {
        // Reads this app's own requested permissions. requestedPermissions and
        // requestedPermissionsFlags are parallel arrays, so index i of one matches index i of the
        // other.
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null && pi.requestedPermissionsFlags != null) {
                for (int i = 0; i < pi.requestedPermissions.length; i++) {
                    if (android.Manifest.permission.BLUETOOTH_SCAN.equals(pi.requestedPermissions[i])) {
                        // Only the BLUETOOTH_SCAN entry is examined. Its flag word is masked with
                        // REQUESTED_PERMISSION_NEVER_FOR_LOCATION.
                        return (pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_NEVER_FOR_LOCATION) != 0;
                    }
                }
            }
        } catch (Exception e) { Log.w("NativeBLE", "查询 neverForLocation flag 失败: " + e.getMessage()); }
        // A missing declaration, missing flag data or a lookup error all give false, which keeps
        // the location checks on.
        return false;
    }

    // ==================== 扫描接口 ====================

    /**
     * 直接使用系统 ScanCallback 扫描，结果以 deviceFound 事件回调。
     * 停止扫描调用 stopScan。
     */
    @UniJSMethod(uiThread = false)
    public void startScan(JSONObject options, UniJSCallback cb) {
        // Bluetooth must be on before a scanner can be fetched, and each call re-reads the scanner
        // from the current adapter.
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            sendError(cb, 1006, "Bluetooth Off");
            return;
        }
        bleScanner = adapter.getBluetoothLeScanner();
        if (bleScanner == null) {
            sendError(cb, 1011, "Scanner Null");
            return;
        }
        // The previous scan is stopped and its JS callback released before nativeScanCallback is
        // replaced. Otherwise the old scan could no longer be stopped.
        stopScanInternal();

        nativeScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // A result that arrives after stopScan cleared scanCallback is ignored without
                // building any JSON.
                if (scanCallback != null) {
                    ScanRecord record = result.getScanRecord();
                    JSONArray uuids = new JSONArray();
                    if (record != null && record.getServiceUuids() != null) {
                        // Advertised service UUIDs are lowercased, the same case used for
                        // notification keys.
                        for (ParcelUuid pUuid : record.getServiceUuids()) uuids.add(pUuid.toString().toLowerCase());
                    }

                    JSONArray manufacturerData = new JSONArray();
                    if (record != null) {
                        SparseArray<byte[]> mData = record.getManufacturerSpecificData();
                        if (mData != null && mData.size() > 0) {
                            // Only the first manufacturer entry is sent: its 16-bit id low byte
                            // first, then the payload bytes. For example, id 0x1234 with payload
                            // 02 15 gives [52, 18, 2, 21].
                            int key = mData.keyAt(0);
                            byte[] bytes = mData.valueAt(0);
                            manufacturerData.add(key & 0xFF);
                            manufacturerData.add((key >> 8) & 0xFF);
                            for (byte b : bytes) manufacturerData.add(b & 0xFF);
                        }
                    }

                    String name = null;
                    // Reading the name or address can throw SecurityException without
                    // BLUETOOTH_CONNECT. A missing name is sent as null, and a missing address
                    // drops the whole result.
                    try { name = result.getDevice().getName(); } catch (SecurityException ignored) {}
                    String realAddress = null;
                    try { realAddress = result.getDevice().getAddress(); } catch (SecurityException ignored) {}

                    if (realAddress == null) return;

                    // Values are copied into final locals so the posted task does not read the
                    // ScanResult later.
                    final String fName = name; final String fAddr = realAddress; final int fRssi = result.getRssi();
                    // 捕获发送时刻的回调，并判空
                    final UniJSCallback localScanCb = scanCallback;
                    if (localScanCb != null) {
                        // 抛给主线程派发事件
                        mainHandler.post(() -> {
                            if (scanCallback != localScanCb) return;
                            JSONObject res = new JSONObject();
                            res.put("type", "deviceFound"); res.put("name", fName); res.put("address", fAddr);
                            res.put("rssi", fRssi); res.put("serviceUuids", uuids); res.put("manufacturerData", manufacturerData);
                            localScanCb.invokeAndKeepAlive(res);
                        });
                    }
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The scan is no longer running, so a later stopScanInternal skips the platform
                // stop call.
                isScanning = false;
                // 扫描失败直接以 type=error 通知 scanCallback
                final UniJSCallback localScanCb = scanCallback;
                if (localScanCb == null) return;
                // Every other code maps to 1011.
                int mappedCode = (errorCode == SCAN_FAILED_SCANNING_TOO_FREQUENTLY) ? 1010 : 1011;
                final String finalMsg = "Native scan failed, errorCode=" + errorCode;
                bridgeLog("E", "SCAN", finalMsg);
                mainHandler.post(() -> {
                    if (scanCallback != localScanCb) return;
                    JSONObject res = new JSONObject();
                    res.put("type", "error");
                    res.put("code", mappedCode);
                    res.put("message", finalMsg);
                    localScanCb.invokeAndKeepAlive(res);
                });
            }
        };

        // Set after nativeScanCallback exists and before startScan, so the earliest results find a
        // callback to deliver to.
        scanCallback = cb;
        
        try {
            List<ScanFilter> filters = new ArrayList<>();
            // A single empty filter matches every advertising device.
            filters.add(new ScanFilter.Builder().build());
            
            // Low latency, all matches, aggressive matching and zero report delay report each
            // advertisement as it is seen, at the cost of higher radio use.
            ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                .setReportDelay(0)
                .build();

            bleScanner.startScan(filters, settings, nativeScanCallback);
            // Marked as scanning only after startScan returns without throwing.
            isScanning = true;
        } catch (SecurityException e) {
            // Cleared before stopScanInternal, so the denied caller gets only the 1008 error and
            // no extra _release message.
            scanCallback = null;
            // 捕获 Android 12+ 扫描权限异常，防止崩溃
            sendError(cb, 1008, "Scan Permission Denied");
            stopScanInternal();
        }
    }

    /**
     * Stops any scan and replies success even when no scan was running.
     */
    @UniJSMethod(uiThread = false)
    public void stopScan(UniJSCallback callback) {
        stopScanInternal();
        sendSuccess(callback, null);
    }

    /**
     * Calls the platform stop only when a scan is known to be running, then releases the JS scan
     * callback with a final {type:'_release'} invoke so JS stops waiting. Errors from the platform
     * stop are ignored, and a second call with nothing running only clears state.
     */
    private void stopScanInternal() {
        if (bleScanner != null && nativeScanCallback != null && isScanning) {
            try { bleScanner.stopScan(nativeScanCallback); } catch (Exception ignored) {
            }
        }
        isScanning = false;
        releaseCallback(scanCallback, "_release");
        scanCallback = null;
    }

    // ==================== 连接与读写控制 ====================

    @UniJSMethod(uiThread = false)
    public synchronized void connect(JSONObject options, UniJSCallback cb) {
        // Synchronized with disconnect and with the listeners' callback reads, so connectCallback,
        // the session id and the watchdog change as one step.
        Log.i("NativeBLE", "connect() 进入, options=" + options);
        try {
            // adapter 与 coolerBleManager 都需就绪
            BluetoothAdapter adapter = getAdapter();
            Log.i("NativeBLE", "connect() adapter=" + adapter + ", coolerBleManager=" + coolerBleManager);
            // Requires a prior initBLE. Without it the reply is 1000 Not Init.
            if (coolerBleManager == null || adapter == null) { sendError(cb, 1000, "Not Init"); return; }
            String mac = options.getString("address");
            // autoConnect is true only when the key is present and truthy. It selects both the
            // manager's connect mode and the longer watchdog timeout.
            boolean autoConnect = options.containsKey("autoConnect") && options.getBooleanValue("autoConnect");
            Log.i("NativeBLE", "connect() address=" + mac + " autoConnect=" + autoConnect);

            // 取消上一次可能还未到点的看门狗（避免上次连接的看门狗误伤新连接）
            if (connectWatchdogRunnable != null) {
                mainHandler.removeCallbacks(connectWatchdogRunnable);
                connectWatchdogRunnable = null;
            }
            // 新 connect 前 release 旧 connectCallback，防止旧 cb 永远 pending
            releaseCallback(connectCallback, "replaced");
            connectCallback = cb;

            targetConnectAddress = mac;
            // 分配本次连接的 session id，后续异步回调的 sid 用来判定是否过期
            final long activeSid = connectSessionSeq.incrementAndGet();
            connectActiveSid = activeSid;

            // 看门狗：默认 BleConfig.CONNECT_TIMEOUT，autoConnect=true 时用 BleConfig.AUTO_CONNECT_TIMEOUT。
            // 触发时若 connectCallback 仍是本次 cb 且未连接，则断开并回调超时错误。
            final int timeout = autoConnect ? BleConfig.AUTO_CONNECT_TIMEOUT : BleConfig.CONNECT_TIMEOUT;
            connectWatchdogRunnable = new Runnable() {
                @Override
                public void run() {
                    // The watchdog acts only if this attempt's callback is still current and no
                    // link is up. A newer connect or a disconnect that replaced connectCallback
                    // turns it into a no-op.
                    if (connectCallback != cb || isDeviceConnected) return;
                    Log.w("NativeBLE", "connect watchdog 触发: " + mac + "，" + timeout + "ms 内无回调 (autoConnect=" + autoConnect + ")");
                    if (coolerBleManager != null) {
                        try { coolerBleManager.disconnect(); } catch (Exception ignored) {}
                    }
                    sendError(cb, 1001, "Connect Timeout");
                    // Cleared so this attempt's later events do not reach a caller that already
                    // got the timeout.
                    connectCallback = null;
                }
            };
            // The timeout is in milliseconds and read from BleConfig at call time, so a setConfig
            // change applies from the next connect.
            mainHandler.postDelayed(connectWatchdogRunnable, timeout);

            // activeSid travels with the attempt, and the listeners compare the id they receive
            // against connectActiveSid.
            coolerBleManager.connect(mac, activeSid, autoConnect);
            Log.i("NativeBLE", "connect() 已发起连接, watchdog=" + timeout + "ms");
        } catch (Throwable t) { // catch Throwable 以同时捕获 Error
            // 异常路径主动取消看门狗，避免之后再触发 sendError 产生双回调
            Log.e("NativeBLE", "connect() 异常", t);
            if (connectWatchdogRunnable != null) {
                mainHandler.removeCallbacks(connectWatchdogRunnable);
                connectWatchdogRunnable = null;
            }
            connectCallback = null;
            // A SecurityException maps to 1008, and any other failure maps to 1012.
            sendError(cb, t instanceof SecurityException ? 1008 : 1012, "Connect Error: " + t.getMessage());
        }
    }

    /**
     * Ends the current attempt or link. Before a link is up, it cancels the attempt, fails any
     * pending connect callback with 1012 and replies success at once. Once connected, it parks cb
     * in disconnectCallback, and onDeviceDisconnected sends the reply.
     */
    @UniJSMethod(uiThread = false)
    public synchronized void disconnect(UniJSCallback cb) {
        // disconnect 使用独立的 disconnectCallback，避免与 connect / setConnectCallback 竞争。

        // 1. 取消当前看门狗
        if (connectWatchdogRunnable != null) {
            mainHandler.removeCallbacks(connectWatchdogRunnable);
            connectWatchdogRunnable = null;
        }

        // 2. 取走并清空 connectCallback，避免后续 onDisconnect 误派事件
        final UniJSCallback pendingConnectCb = connectCallback;
        connectCallback = null;

        // 3. 若主动 disconnect 截断了尚未完成的连接，通知该 connect 回调失败，避免其永远 pending
        if (pendingConnectCb != null && !isDeviceConnected) {
            sendError(pendingConnectCb, 1012, "disconnect cancelled pending connect");
        } else {
            // 已连接时以最后一次 invoke 释放保活的 connect 回调
            releaseCallback(pendingConnectCb, "disconnected");
        }

        // 4. 尚未连接成功：通知 CoolerBleManager 中止本轮连接，并立即回调成功
        if (!isDeviceConnected) {
            if (coolerBleManager != null) {
                try { coolerBleManager.disconnect(); } catch (Exception ignored) {}
            }
            sendSuccess(cb, null);
            return;
        }

        // 5. 已连接：若上一次 disconnect 的回调仍在等待，先以 error 通知它，再替换为新 cb；
        //    结果由 onDeviceDisconnected 回调
        UniJSCallback prevDc = disconnectCallback;
        // A still-waiting earlier disconnect gets error 1012 first, so replacing it does not leave
        // that caller pending.
        if (prevDc != null) {
            sendError(prevDc, 1012, "disconnect superseded by new call");
        }
        disconnectCallback = cb;
        // The reply to this cb then depends on onDeviceDisconnected. Until that event arrives,
        // only a later disconnect or destroyBLE releases it.
        if (coolerBleManager != null) coolerBleManager.disconnect();
    }

    /**
     * Queues a write on the worker and replies with success or an error. JS ints are converted
     * with intArrayToBytes, so values wrap into a byte: 256 becomes 0 and 255 becomes -1.
     */
    @UniJSMethod(uiThread = false)
    public void write(JSONObject options, UniJSCallback cb) {
        if (coolerBleManager == null || !isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
        if (bleExecutor == null || bleExecutor.isShutdown()) { sendError(cb, 1000, "Executor Not Available"); return; }

        String service = options.getString("service");
        String characteristic = options.getString("characteristic");
        byte[] data = intArrayToBytes(options.getJSONArray("value"));
        // 可选 noResponse，透传给 CoolerBleManager
        boolean noResponse = options.containsKey("noResponse") && options.getBoolean("noResponse");

        // submit 被拒时也能 sendError
        try {
            // Tasks run one at a time in submission order, so a write queued after a subscribe
            // waits until the subscribe finishes.
            bleExecutor.submit(() -> {
                // The connection is checked again when the task runs, since the link may have
                // dropped while the task waited in the queue.
                if (!isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
                // Error mapping: a BleGattException keeps its own code, a SecurityException
                // becomes 1008, and any other runtime failure becomes 1002.
                try {
                    coolerBleManager.writeSync(service, characteristic, data, noResponse);
                    sendSuccess(cb, null);
                } catch (CoolerBleManager.BleGattException e) {
                    sendError(cb, e.code, e.getMessage());
                } catch (SecurityException e) {
                    sendError(cb, 1008, "BLE Permission Denied: " + e.getMessage());
                } catch (RuntimeException e) {
                    // 捕获 executor 内 RuntimeException，转为错误回调
                    sendError(cb, 1002, "BLE Runtime Error: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) { sendError(cb, 1000, "Executor Not Available"); }
    }

    /**
     * Same queueing and error mapping as write. The value returned by the manager is sent as
     * {type:'success', value:[ints 0..255]}, and a null value becomes an empty array.
     */
    @UniJSMethod(uiThread = false)
    public void read(JSONObject options, UniJSCallback cb) {
        if (coolerBleManager == null || !isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
        if (bleExecutor == null || bleExecutor.isShutdown()) { sendError(cb, 1000, "Executor Not Available"); return; }

        String service = options.getString("service");
        String characteristic = options.getString("characteristic");
        // 可选 expectedLength，默认 0
        int expectedLength = options.containsKey("expectedLength") ? options.getIntValue("expectedLength") : 0;

        // submit 被拒时也能 sendError
        try {
            bleExecutor.submit(() -> {
                if (!isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
                try {
                    byte[] value = coolerBleManager.readSync(service, characteristic, expectedLength);
                    JSONObject result = new JSONObject();
                    result.put("type", "success");
                    result.put("value", bytesToIntArray(value));
                    // Posted directly instead of through sendSuccess because the payload is built
                    // here. invoke makes this the final reply to cb.
                    mainHandler.post(() -> cb.invoke(result));
                } catch (CoolerBleManager.BleGattException e) {
                    sendError(cb, e.code, e.getMessage());
                } catch (SecurityException e) {
                    sendError(cb, 1008, "BLE Permission Denied: " + e.getMessage());
                } catch (RuntimeException e) {
                    sendError(cb, 1002, "BLE Runtime Error: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) { sendError(cb, 1000, "Executor Not Available"); }
    }

    /** 读取当前连接的 RSSI */
    @UniJSMethod(uiThread = false)
    public void readRssi(UniJSCallback cb) {
        // Asynchronous through the manager and not queued on the worker. The RSSI or the error
        // code arrives in the callback, and the reply is posted to the main thread.
        if (coolerBleManager == null || !isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
        coolerBleManager.readRssiAsync(new CoolerBleManager.RssiCallback() {
            @Override public void onSuccess(int rssi) {
                JSONObject r = new JSONObject();
                r.put("type", "success");
                r.put("rssi", rssi);
                mainHandler.post(() -> cb.invoke(r));
            }
            @Override public void onError(int code, String msg) {
                sendError(cb, code, msg);
            }
        });
    }

    /** 发起 MTU 协商，结果通过 cb 回调 */
    @UniJSMethod(uiThread = false)
    public void requestMtu(JSONObject options, UniJSCallback cb) {
        if (coolerBleManager == null || !isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
        // Example: {mtu: 185} requests 185, while {mtu: 600}, {mtu: 10}, a non-numeric value or no
        // mtu key all request 247.
        int mtu = 247;
        // MTU 合法范围 23-517，缺省或越界回退 247
        if (options != null && options.containsKey("mtu")) {
            Integer requested = options.getInteger("mtu");
            if (requested != null && requested >= 23 && requested <= 517) {
                mtu = requested;
            } else {
                Log.w("BLEModule", "requestMtu 参数越界: " + requested + "，改用 247");
            }
        }
        // The success reply reports the value the manager passes to onSuccess, not the value that
        // was requested.
        coolerBleManager.requestMtuAsync(mtu, new CoolerBleManager.MtuCallback() {
            @Override public void onSuccess(int mtu) {
                JSONObject r = new JSONObject();
                r.put("type", "success");
                r.put("mtu", mtu);
                mainHandler.post(() -> cb.invoke(r));
            }
            @Override public void onError(int code, String msg) {
                sendError(cb, code, msg);
            }
        });
    }

    /**
     * Queued on the worker like write. cb only gets the outcome of the subscribe call, while
     * notification values arrive through the notify listener set in setupObservers.
     */
    @UniJSMethod(uiThread = false)
    public void subscribe(JSONObject options, UniJSCallback cb) {
        if (coolerBleManager == null || !isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
        if (bleExecutor == null || bleExecutor.isShutdown()) { sendError(cb, 1000, "Executor Not Available"); return; }

        String service = options.getString("service");
        String characteristic = options.getString("characteristic");

        // submit 被拒时也能 sendError
        try {
            bleExecutor.submit(() -> {
                if (!isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
                try {
                    coolerBleManager.subscribeSync(service, characteristic);
                    sendSuccess(cb, null);
                } catch (CoolerBleManager.BleGattException e) {
                    sendError(cb, e.code, e.getMessage());
                } catch (SecurityException e) {
                    sendError(cb, 1008, "BLE Permission Denied: " + e.getMessage());
                } catch (RuntimeException e) {
                    sendError(cb, 1002, "BLE Runtime Error: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) { sendError(cb, 1000, "Executor Not Available"); }
    }

    /**
     * Mirror of subscribe, with the same queueing, connection re-check and error mapping.
     */
    @UniJSMethod(uiThread = false)
    public void unsubscribe(JSONObject options, UniJSCallback cb) {
        if (coolerBleManager == null || !isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
        if (bleExecutor == null || bleExecutor.isShutdown()) { sendError(cb, 1000, "Executor Not Available"); return; }

        String service = options.getString("service");
        String characteristic = options.getString("characteristic");

        // submit 被拒时也能 sendError
        try {
            bleExecutor.submit(() -> {
                if (!isDeviceConnected) { sendError(cb, 1007, "Not Connected"); return; }
                try {
                    coolerBleManager.unsubscribeSync(service, characteristic);
                    sendSuccess(cb, null);
                } catch (CoolerBleManager.BleGattException e) {
                    sendError(cb, e.code, e.getMessage());
                } catch (SecurityException e) {
                    sendError(cb, 1008, "BLE Permission Denied: " + e.getMessage());
                } catch (RuntimeException e) {
                    sendError(cb, 1002, "BLE Runtime Error: " + e.getMessage());
                }
            });
        } catch (RejectedExecutionException e) { sendError(cb, 1000, "Executor Not Available"); }
    }

    // ==================== 辅助系统接口 ====================

    @UniJSMethod(uiThread = false)
    public void openAppSettings(UniJSCallback cb) {
        // Opens this app's system details page. NEW_TASK is needed because the application context
        // is not an activity. The reply is success even when no context was found.
        Context ctx = getAppContext();
        if (ctx != null) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        }
        sendSuccess(cb, null);
    }

    /**
     * 申请开启蓝牙适配器：已开启直接返回 success，否则发起 REQUEST_ENABLE。
     */
    @UniJSMethod(uiThread = true)
    public void requestEnableBluetooth(UniJSCallback cb) {
        // Runs on the UI thread and invokes cb directly. Success only means the enable request was
        // launched, not that Bluetooth is now on.
        try {
            Context ctx = getAppContext();
            // Uses a fresh adapter from BluetoothManager rather than the cached one.
            BluetoothManager bm = ctx != null ? (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE) : null;
            BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
            if (adapter != null && adapter.isEnabled()) {
                JSONObject r = new JSONObject(); r.put("success", true); cb.invoke(r);
                return;
            }
            if (ctx != null) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            }
            JSONObject r = new JSONObject(); r.put("success", true); cb.invoke(r);
        } catch (Exception e) {
            // Any failure, such as starting the activity, replies {success:false, message}.
            JSONObject r = new JSONObject(); r.put("success", false); r.put("message", e.getMessage()); cb.invoke(r);
        }
    }

    /**
     * 唤醒 BLE 协议栈：用 autoConnect=false 建立一条临时 GATT 连接，
     * 300ms 后断开并关闭，然后回调成功。
     */
    @UniJSMethod(uiThread = false)
    public void wakeBleStack(JSONObject options, UniJSCallback cb) {
        // Needs a non-empty address, and a missing options object counts as a missing address.
        String address = options != null ? options.getString("address") : null;
        if (address == null || address.isEmpty()) { sendError(cb, 1012, "address required"); return; }
        Context ctx = getAppContext();
        BluetoothAdapter adapter = getAdapter();
        if (ctx == null || adapter == null || !adapter.isEnabled()) {
            sendError(cb, 1006, "Bluetooth Off"); return;
        }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // reported as 1012 Invalid MAC.
            BluetoothDevice dev = adapter.getRemoteDevice(address);
            // 临时 GATT：autoConnect=false
            BluetoothGatt tmpGatt = dev.connectGatt(ctx, false, new BluetoothGattCallback() {
                @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    bridgeLog("D", "WAKE", "tmpGatt state=" + newState + " status=" + status);
                }
            });
            if (tmpGatt == null) { sendError(cb, 1002, "connectGatt returned null"); return; }
            // Kept so destroyBLE can close it if destroy runs before the delayed close.
            pendingWakeGatt = tmpGatt;
            // 延迟 300ms 再断开并关闭
            mainHandler.postDelayed(() -> {
                try { tmpGatt.disconnect(); } catch (Exception ignored) {}
                try { tmpGatt.close(); } catch (Exception ignored) {}
                // Cleared only if no newer wake has replaced it, so a second wake's GATT stays
                // tracked.
                if (pendingWakeGatt == tmpGatt) pendingWakeGatt = null;
                bridgeLog("I", "WAKE", "wakeBleStack 完成: " + address);
                sendSuccess(cb, null);
            }, 300);
        } catch (IllegalArgumentException e) {
            sendError(cb, 1012, "Invalid MAC: " + address);
        } catch (SecurityException e) {
            sendError(cb, 1008, "BLUETOOTH_CONNECT 未授予");
        } catch (Exception e) {
            sendError(cb, 1002, "wakeBleStack error: " + e.getClass().getSimpleName());
        }
    }

    /**
     * 通过 disable()/enable() 重启 BLE adapter。
     * 监听 ACTION_STATE_CHANGED 广播：OFF 后调用 enable()，ON 后回调成功；另有超时兜底。
     * destroyBLE 会统一清理 pendingRestartReceiver/flag。
     * disable()/enable() 被系统拒绝时以 sendError 降级。
     */
    @UniJSMethod(uiThread = false)
    public void restartAdapter(JSONObject options, UniJSCallback cb) {
        // adapter 或 context 为 null 时直接降级
        BluetoothAdapter adapter = getAdapter();
        Context ctx = getAppContext();
        // A missing adapter reports 1013, and a missing context reports 1000.
        if (adapter == null || ctx == null) {
            sendError(cb, adapter == null ? 1013 : 1000, "adapter/context null");
            return;
        }
        // The timeout defaults to 10000 ms when the option is absent.
        long timeoutMs = (options != null && options.containsKey("timeoutMs")) ? options.getLongValue("timeoutMs") : 10000L;
        // Makes the outcome single-shot: whichever of an enable refusal, the ON state, a disable
        // refusal, the timeout or destroyBLE sets it first is the only one that unregisters and
        // replies.
        final AtomicBoolean done = new AtomicBoolean(false);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                // Sequence: disable() turns the adapter off, the OFF broadcast triggers enable(),
                // and the ON broadcast completes the call with success.
                if (state == BluetoothAdapter.STATE_OFF) {
                    // disable 已生效，接着 enable
                    bridgeLog("I", "RESTART", "adapter OFF，触发 enable");
                    // 捕获 SecurityException；受限时直接降级
                    boolean enableOk;
                    try {
                        enableOk = adapter.enable();
                    } catch (SecurityException e) {
                        bridgeLog("W", "RESTART", "enable() SecurityException（Android 13+ 限制）");
                        enableOk = false;
                    }
                    // A refused enable ends the restart with 1006, provided no other branch has
                    // finished first.
                    if (!enableOk) {
                        bridgeLog("W", "RESTART", "enable() returned false / 被拒，立即降级");
                        if (done.compareAndSet(false, true)) {
                            try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
                            pendingRestartReceiver = null;
                            pendingRestartDone = null;
                            sendError(cb, 1006, "enable() failed");
                        }
                    }
                } else if (state == BluetoothAdapter.STATE_ON) {
                    if (done.compareAndSet(false, true)) {
                        try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
                        pendingRestartReceiver = null;
                        pendingRestartDone = null;
                        bridgeLog("I", "RESTART", "adapter 重启完成");
                        sendSuccess(cb, null);
                    }
                }
            }
        };
        try {
            // Registered before disable() so the OFF broadcast cannot be missed.
            ctx.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        } catch (Exception regErr) {
            sendError(cb, 1000, "registerReceiver failed");
            return;
        }
        // 登记 pending，destroyBLE 兜底 unregister
        pendingRestartReceiver = receiver;
        pendingRestartDone = done;

        try {
            // disable() returning false or throwing SecurityException unregisters the receiver at
            // once, and the call fails with 1006 or 1008.
            if (!adapter.disable()) {
                // disable() 被系统拒绝：清理 receiver 并降级
                if (done.compareAndSet(false, true)) {
                    try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) {}
                    pendingRestartReceiver = null;
                    pendingRestartDone = null;
                }
                bridgeLog("W", "RESTART", "disable() returned false（Android 13+ 限制）");
                sendError(cb, 1006, "disable() failed");
                return;
            }
        } catch (SecurityException e) {
            if (done.compareAndSet(false, true)) {
                try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) {}
                pendingRestartReceiver = null;
                pendingRestartDone = null;
            }
            sendError(cb, 1008, "BLUETOOTH_CONNECT 未授予");
            return;
        }

        // 超时兜底：系统不回或永远不到 ON 状态时避免 cb 挂死
        // This is posted on mainHandler, so destroyBLE() removes it along with the other pending
        // posts.
        mainHandler.postDelayed(() -> {
            // Example: with timeoutMs 5000, if ON has not arrived five seconds after disable, the
            // receiver is removed and 1005 is sent.
            if (done.compareAndSet(false, true)) {
                try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) {}
                pendingRestartReceiver = null;
                pendingRestartDone = null;
                bridgeLog("I", "RESTART", "restartAdapter timeout " + timeoutMs + "ms（Android 13+ 常见）");
                sendError(cb, 1005, "restartAdapter timeout");
            }
        }, timeoutMs);
    }

    /**
     * 销毁 BLE 模块实例：停止扫描、关闭线程池、释放回调、关闭 CoolerBleManager、
     * 清理临时 GATT 与 pending 的广播接收器，并移除主线程上所有待执行任务。
     */
    @UniJSMethod(uiThread = false)
    public void destroyBLE(UniJSCallback cb) {
        // 0. 先停扫描，避免 destroy 后仍有扫描回调派发
        stopScanInternal();
        // 1. 关闭线程池
        if (bleExecutor != null) bleExecutor.shutdownNow();
        // 与 connect()/disconnect() 同步，释放连接相关回调
        synchronized (this) {
            // The connect and disconnect callbacks each get a final {type:'destroyed'} invoke, so
            // any JS caller still waiting on them is released.
            releaseCallback(connectCallback, "destroyed");    connectCallback = null;
            releaseCallback(disconnectCallback, "destroyed"); disconnectCallback = null;
        }
        // The event channels get {type:'_release'} instead.
        releaseCallback(notifyCallback, "_release");      notifyCallback = null;
        releaseCallback(deviceLogCallback, "_release");   deviceLogCallback = null;
        releaseCallback(logCallback, "_release");         logCallback = null;
        // 2. 关闭 CoolerBleManager
        if (coolerBleManager != null) { coolerBleManager.close(); coolerBleManager = null; }
        // With the manager gone, GATT calls reply 1007 until initBLE and a new connect run again.
        isDeviceConnected = false;
        // 3. 释放 pendingWakeGatt
        if (pendingWakeGatt != null) {
            try { pendingWakeGatt.disconnect(); } catch (Exception ignored) {}
            try { pendingWakeGatt.close(); } catch (Exception ignored) {}
            pendingWakeGatt = null;
        }
        // 4. 清理残留 pendingRestartReceiver（restartAdapter 异步未回调时防止 receiver/cb 泄漏）
        if (pendingRestartReceiver != null) {
            // Unregistering needs a context, so without one the receiver stays registered even
            // though the fields are cleared.
            Context ctx = getAppContext();
            if (ctx != null) {
                try { ctx.unregisterReceiver(pendingRestartReceiver); }
                catch (Exception ignored) {}
            }
            // Setting the shared flag makes the restart's receiver and timeout branches do nothing
            // if they still fire.
            if (pendingRestartDone != null) pendingRestartDone.set(true);
            pendingRestartReceiver = null;
            pendingRestartDone = null;
        }
        // 5. 移除 Handler 上所有 pending callback
        if (mainHandler != null) { mainHandler.removeCallbacksAndMessages(null); }
        // Removing every handler post also drops the watchdog, the wake close, the restart timeout
        // and any queued JS replies, and the field is cleared to match.
        connectWatchdogRunnable = null;
        // Posted after the handler was emptied, so this reply is not removed.
        sendSuccess(cb, null);
    }

    // ==================== 回调设置 ====================

    @UniJSMethod(uiThread = false)
    public void setConnectCallback(UniJSCallback cb) {
        // Swaps the connect channel. The old callback, when it differs from the new one, gets a
        // final {type:'replaced'} invoke.
        UniJSCallback old = connectCallback;
        connectCallback = cb;
        if (old != null && old != cb) releaseCallback(old, "replaced");
    }

    /** 设置普通通道 notify 回调。 */
    @UniJSMethod(uiThread = false)
    public void setNotifyCallback(UniJSCallback cb) {
        // Same swap for the ordinary notify channel. Passing null sends notifications back to
        // connectCallback.
        UniJSCallback old = notifyCallback;
        notifyCallback = cb;
        if (old != null && old != cb) releaseCallback(old, "replaced");
    }

    /** 设置设备级日志通道 notify 回调，只接收 UUID 0x1016。 */
    @UniJSMethod(uiThread = false)
    public void setDeviceLogCallback(UniJSCallback cb) {
        // Same swap for the 0x1016 channel. With null, 0x1016 values are dropped.
        UniJSCallback old = deviceLogCallback;
        deviceLogCallback = cb;
        if (old != null && old != cb) releaseCallback(old, "replaced");
    }

    /** 设置 Native 日志桥接回调。旧回调被替换时收到 type=replaced。 */
    @UniJSMethod(uiThread = false)
    public void setLogCallback(UniJSCallback cb) {
        // Same swap for the log bridge. With null, bridgeLog drops every message.
        UniJSCallback old = logCallback;
        logCallback = cb;
        if (old != null && old != cb) releaseCallback(old, "replaced");
    }

    // ==================== 状态查询 ====================

    @UniJSMethod(uiThread = false)
    public void isConnected(UniJSCallback cb) {
        // This reflects the flag kept by the connection listener, initBLE() and destroyBLE().
        JSONObject result = new JSONObject();
        // Replies directly on the calling thread through invoke.
        result.put("connected", isDeviceConnected);
        cb.invoke(result);
    }

    /**
     * Writes JS-supplied values straight into static BleConfig fields. They apply to every module
     * instance and last until changed again, and keys that are absent keep their current values.
     */
    @UniJSMethod(uiThread = false)
    public void setConfig(JSONObject config) {
        if (config == null) return;
        if (config.containsKey("gattReadTimeout"))       BleConfig.GATT_READ_TIMEOUT              = config.getIntValue("gattReadTimeout");
        if (config.containsKey("gattWriteTimeout"))      BleConfig.GATT_WRITE_TIMEOUT             = config.getIntValue("gattWriteTimeout");
        // connect reads this when it arms the watchdog, so the new value applies from the next
        // connect.
        if (config.containsKey("connectTimeout"))        BleConfig.CONNECT_TIMEOUT                = config.getIntValue("connectTimeout");
        if (config.containsKey("connectionStabilizeDelay")) BleConfig.CONNECTION_STABILIZE_DELAY = config.getIntValue("connectionStabilizeDelay");
        if (config.containsKey("connIntervalPullbackPriority")) BleConfig.CONN_INTERVAL_PULLBACK_PRIORITY = config.getIntValue("connIntervalPullbackPriority");
        // 以下字段写入后逐个警告：当前无消费方
        if (config.containsKey("connectRetryCount"))       { BleConfig.CONNECT_RETRY_COUNT    = config.getIntValue("connectRetryCount");       warnDeadKey("connectRetryCount"); }
        if (config.containsKey("connectRetryInterval"))    { BleConfig.CONNECT_RETRY_INTERVAL = config.getIntValue("connectRetryInterval");    warnDeadKey("connectRetryInterval"); }
        if (config.containsKey("gattRetryCount"))          { BleConfig.GATT_RETRY_COUNT       = config.getIntValue("gattRetryCount");          warnDeadKey("gattRetryCount"); }
        if (config.containsKey("gattRetryInterval"))       { BleConfig.GATT_RETRY_INTERVAL    = config.getIntValue("gattRetryInterval");       warnDeadKey("gattRetryInterval"); }
        if (config.containsKey("scanTimeout"))             { BleConfig.SCAN_TIMEOUT_DEFAULT   = config.getIntValue("scanTimeout");             warnDeadKey("scanTimeout"); }
        if (config.containsKey("scanRateLimitWindow"))     { BleConfig.SCAN_RATE_LIMIT_WINDOW = config.getIntValue("scanRateLimitWindow");     warnDeadKey("scanRateLimitWindow"); }
        if (config.containsKey("scanRateLimitCount"))      { BleConfig.SCAN_RATE_LIMIT_COUNT  = config.getIntValue("scanRateLimitCount");      warnDeadKey("scanRateLimitCount"); }
        if (config.containsKey("connIntervalThreshold"))   { BleConfig.CONN_INTERVAL_THRESHOLD = config.getFloatValue("connIntervalThreshold"); warnDeadKey("connIntervalThreshold"); }
        if (config.containsKey("connIntervalPullbackMax")) { BleConfig.CONN_INTERVAL_PULLBACK_MAX = config.getIntValue("connIntervalPullbackMax"); warnDeadKey("connIntervalPullbackMax"); }
        if (config.containsKey("connIntervalPullbackEnabled")) { BleConfig.CONN_INTERVAL_PULLBACK_ENABLED = config.getBooleanValue("connIntervalPullbackEnabled"); warnDeadKey("connIntervalPullbackEnabled"); }
        // 记录更新后的配置，便于核对
        bridgeLog("I", "CONFIG", "BLE 配置已更新: " + config.toJSONString());
    }

    /** 警告：该配置字段已写入 BleConfig，但尚无消费方，当前无实际效果。 */
    private void warnDeadKey(String key) {
        // Logs through bridgeLog, so the warning reaches JS only when a log callback is set.
        bridgeLog("W", "CONFIG", "字段 " + key + " 已写入但消费方未接入，当前无实际效果");
    }

    // ==================== 回调发送工具 ====================

    /**
     * 统一的 success 回调派发：在主线程回调 {type:'success', ...payload}。
     */
    void sendSuccess(UniJSCallback cb, JSONObject payload) {
        // A null cb is skipped. The payload keys are merged after type, so a payload key named
        // type would replace it.
        if (cb == null) return;
        mainHandler.post(() -> {
            JSONObject result = new JSONObject();
            result.put("type", "success");
            if (payload != null) result.putAll(payload);
            // invoke, not invokeAndKeepAlive, so this is the final reply to cb.
            cb.invoke(result);
        });
    }

    /**
     * 统一的 error 回调派发：在主线程回调 {type:'error', code, message}。
     */
    void sendError(UniJSCallback cb, int code, String message) {
        // Example: sendError(cb, 1007, "Not Connected") delivers {type:'error', code:1007,
        // message:'Not Connected'} on the main thread.
        if (cb == null) return;
        mainHandler.post(() -> {
            JSONObject error = new JSONObject();
            error.put("type", "error");
            error.put("code", code);
            error.put("message", message);
            cb.invoke(error);
        });
    }

    /**
     * 释放一个回调：以 {type: reason} 做最后一次 invoke，让 JS 侧结束等待。
     */
    private void releaseCallback(UniJSCallback cb, String reason) {
        // Invokes directly on the calling thread, not through mainHandler, and does nothing for
        // null.
        if (cb == null) return;
        JSONObject msg = new JSONObject();
        msg.put("type", reason);
        cb.invoke(msg);
    }

    // ==================== 工具方法 ====================

    private String bytesToHex(byte[] bytes) {
        // null gives an empty string, and each byte becomes two uppercase digits, so {0x0A, 0xFF}
        // gives "0AFF".
        if (bytes == null) return "";
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking makes a negative byte unsigned before the shift, so -1 becomes 255 and then
            // "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private Context getAppContext() {
        // Context lookup is delegated to ContextHelper, and callers treat a null result as
        // unavailable.
        return ContextHelper.getAppContext(this);
    }

    /**
     * 将 Java 侧 BLE 日志以 type=log 事件回传给 JS，每条日志一次回调。
     *
     * @param level   日志等级 (D/I/W/E)
     * @param tag     日志标签
     * @param message 日志内容
     */
    void bridgeLog(String level, String tag, String message) {
        // 只读一次字段，在主线程派发前再比对是否已被替换
        final UniJSCallback cb = logCallback;
        // Without a log callback, messages are dropped rather than buffered.
        if (cb == null) return;
        mainHandler.post(() -> {
            if (logCallback != cb) return; // 字段已被置 null 或替换
            JSONObject result = new JSONObject();
            result.put("type", "log");
            result.put("level", level);
            result.put("tag", tag);
            result.put("message", message);
            cb.invokeAndKeepAlive(result);
        });
    }

    /** byte[] → JSONArray of unsigned ints（0-255）。入参 null 返回空数组 */
    static JSONArray bytesToIntArray(byte[] data) {
        // Example: {-128, 0, 127} gives [128, 0, 127].
        JSONArray array = new JSONArray();
        if (data != null) {
            for (byte b : data) array.add(b & 0xFF);
        }
        return array;
    }

    /** JSONArray of ints → byte[]。入参 null 返回空数组 */
    static byte[] intArrayToBytes(JSONArray array) {
        // Each int is cast to byte and keeps only its low 8 bits: 300 becomes 44, and -1 stays -1,
        // which is sent as 0xFF.
        if (array == null) return new byte[0];
        byte[] bytes = new byte[array.size()];
        for (int i = 0; i < array.size(); i++) {
            bytes[i] = (byte) array.getIntValue(i);
        }
        return bytes;
    }
}
