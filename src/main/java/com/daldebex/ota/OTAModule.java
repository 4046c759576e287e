/*
 * Drives Bluetooth firmware updates through OTASDKUtils for a UniApp JS caller, and streams the
 * results back as typed JSON events on UniJSCallback objects. startOTA and startRepairOTA check
 * the options and the device, advance a shared session ID and then either start at once or tear
 * down the previous SDK and schedule a start 2 seconds later. The SDK callback built by
 * createOTACallback drops any event whose captured session ID is no longer current, and a per-run
 * completed flag lets only one terminal event through. The public entry points and the delayed
 * start all lock this module instance, which keeps the shared fields consistent. A
 * SharedPreferences mark is written on entering_ota and cleared on completion or on a cancel
 * outside the listed risky stages, and JS can read it with getOtaInProgressFromNative.
 */
package com.daldebex.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.daldebex.util.ContextHelper;
import com.galnodor.ota.sdk.OTASDKUtils;
import com.galnodor.ota.sdk.beans.ErrorCode;
import com.galnodor.ota.sdk.firware.UpdateFirewareCallBack;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * OTA UniApp 原生模块。
 *
 * 底层升级能力委托给 OTASDKUtils。
 */
public class OTAModule extends UniModule {

    /** 桥接内部错误码 */
    static final int ERR_OTA_INVALID_PARAMS       = 2010;
    /**
     * These bridge codes come back as the "code" field of error events. checkEnvironmentForOTA and
     * the start paths produce them, and onError passes the SDK's own codes through in the same
     * field.
     */
    static final int ERR_OTA_NO_CONTEXT            = 2011;
    static final int ERR_OTA_INTERNAL              = 2012;
    static final int ERR_OTA_BLUETOOTH_OFF         = 2013;
    static final int ERR_OTA_BLUETOOTH_UNAUTHORIZED = 2014;
    static final int ERR_OTA_NO_HARDWARE           = 2015;

    /**
     * Direct Log calls use this tag as it is. bridgeLog appends its own tag to it, so a call with
     * "OTA" logs under "PhyOTA.OTA".
     */
    private static final String TAG = "PhyOTA";

    /** 可选:JS 侧注册的日志回调;未设置时只写 Logcat */
    private volatile UniJSCallback logCallback;

    /**
     * Holds the SDK of the current run, or null when idle. The start helpers set it and null it
     * again if startup throws, and replacement, cancelOTA and destroyOTA also null it. onError
     * reads it to fetch the last disconnect status.
     */
    private volatile OTASDKUtils otaSDK;
    /**
     * Holds the last whole percent sent to JS. The value -1 means nothing has been sent yet, so
     * the first report always passes, since 0.0 truncates to 0, which differs from -1. It is reset
     * at each start and on cancel.
     */
    private volatile int lastProgressPercent = -1;
    /** 最近一次 onStageChange 上报的阶段名；cancelOTA 用它判断是否处于危险阶段保留半砖标记 */
    private volatile String currentStage = null;

    /** 会话 ID：每次启动/取消/销毁时递增，用于识别已失效的旧会话 */
    private final AtomicInteger currentSessionId = new AtomicInteger(0);
    /**
     * Runs delayed starts, the 80 ms delayed close, and the replaced and cancelled notices on the
     * main looper. This way those notices never run while the caller is inside a synchronized
     * entry point.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** 单线程后台执行器：cancelOTA 的 sdk.close() 在这里执行，不占主线程；daemon 线程。 */
    private final ExecutorService otaCloseExecutor =
        Executors.newSingleThreadExecutor(r -> {
            // A single named worker means close calls from successive cancels run one at a time in
            // submit order.
            Thread t = new Thread(r, "ota-close-worker");
            t.setDaemon(true);
            return t;
        });

    /** 延迟启动任务；取消或新会话接管时需 removeCallbacks */
    private volatile Runnable pendingStartRunnable = null;
    /** 延迟启动期间的会话回调；取消时 invoke({type:'cancelled'}) 让 JS 侧结束等待 */
    private volatile UniJSCallback pendingStartCallback = null;

    /** cancelOTA 投递的延迟 close 任务；destroyOTA 时需 removeCallbacks */
    private volatile Runnable pendingCloseRunnable = null;
    /** 进行中会话的回调，被新会话接管时 invoke({type:'replaced'})，取消时 invoke({type:'cancelled'}) */
    private volatile UniJSCallback activeStartCallback = null;

    /** 获取 Application Context */
    private Context getContext() {
        // Callers treat a null result as ERR_OTA_NO_CONTEXT and do not start anything.
        return ContextHelper.getAppContext(this);
    }

    /**
     * 设置日志回调。
     * 旧回调被替换时会收到一条 {type:'replaced'}。
     */
    @UniJSMethod(uiThread = false)
    public void setLogCallback(final UniJSCallback callback) {
        // The swap is not synchronized with the other entry points, and bridgeLog reads the field
        // once per message. A message logged during the swap therefore goes to either the old
        // callback or the new one.
        UniJSCallback old = logCallback;
        logCallback = callback;
        // 旧回调被换掉：invoke 一条 replaced 让 JS 侧 teardown listener
        if (old != null && old != callback) {
            JSONObject data = new JSONObject();
            data.put("type", "replaced");
            try { old.invoke(data); } catch (Exception e) {
                Log.w(TAG, "setLogCallback replaced 异常: " + e.getMessage());
            }
        }
    }


    /**
     * 开始 OTA 升级。
     * 若存在旧 SDK 或待启动任务，先清理旧会话，再延迟 2 秒启动；否则立即启动。
     *
     * @param options Map 包含 address(String) 和 filePath(String)
     * @param callback JS 回调，返回 { type: 'progress'|'stageChange'|'retry'|'error'|'complete'|'replaced'|'cancelled', ... }
     */
    @UniJSMethod(uiThread = false)
    public synchronized void startOTA(JSONObject options, final UniJSCallback callback) {
        // Every validation failure returns before the session ID changes, so a bad call leaves a
        // running update and its callback untouched.
        if (options == null) {
            sendError(callback, ERR_OTA_INVALID_PARAMS, "options is required");
            return;
        }

        // A missing key gives null, which the checks below reject the same way as an empty string.
        String address = options.getString("address");
        String filePath = options.getString("filePath");

        if (address == null || address.isEmpty()) {
            sendError(callback, ERR_OTA_INVALID_PARAMS, "address is required");
            return;
        }
        if (filePath == null || filePath.isEmpty()) {
            sendError(callback, ERR_OTA_INVALID_PARAMS, "filePath is required");
            return;
        }

        bridgeLog("I", "OTA", "startOTA: address=" + address + ", filePath=" + filePath);

        try {
            Context context = getContext();
            if (context == null) {
                sendError(callback, ERR_OTA_NO_CONTEXT, "无法获取 Context");
                return;
            }

            // 1. 环境检测
            int envErr = checkEnvironmentForOTA(context);
            // A non-zero result is one of the ERR_OTA_* codes and is sent both as the code and in
            // the text, for example "code=2013" when Bluetooth is off.
            if (envErr != 0) {
                sendError(callback, envErr, "OTA 环境不可用: code=" + envErr);
                return;
            }

            // 清理旧会话
            int mySessionId = currentSessionId.incrementAndGet();
            // Advancing the session ID above makes the old SDK's callbacks and any queued delayed
            // start see a mismatch. The stage is cleared so that a cancel issued before the new
            // run reports a stage does not act on the old stage.
            currentStage = null;
            // 旧会话的 active callback 还活着 → invoke replaced 给 JS 释放
            UniJSCallback replaced = activeStartCallback;
            activeStartCallback = null;
            // If the caller passes the same callback again, it is not told it was replaced,
            // because it goes on to serve the new session.
            if (replaced != null && replaced != callback) {
                mainHandler.post(() -> {
                    JSONObject data = new JSONObject();
                    data.put("type", "replaced");
                    data.put("message", "OTA 已被新会话替换");
                    try { replaced.invoke(data); } catch (Exception ignored) {}
                });
            }

            // 存在旧 SDK 或待启动任务：先清理，再延迟启动
            if (otaSDK != null || pendingStartRunnable != null) {
                // When an older SDK or delayed start exists, it is torn down synchronously here
                // and the new run starts 2 seconds later. In that case the method returns without
                // starting, and the callback gets nothing until the delayed task runs.
                try {
                    // 清理旧 SDK：先换成空回调，再取消并关闭
                    if (otaSDK != null) {
                        // The no-op callback goes in before cancleOTA and close. The session check
                        // would already drop progress, stage, complete and error events, but onLog
                        // does not check the session, so this swap is what keeps the old SDK's
                        // shutdown logs out of the bridge.
                        otaSDK.setFirewareCallBack(new UpdateFirewareCallBack() {
                            @Override public void onUpdateComplete() {}
                            @Override public void onProcess(float progress) {}
                            @Override public void onError(int errorCode) {}
                            @Override public void onStageChange(String stage) {}
                            @Override public void onLog(String level, String tag, String message) {}
                        });
                        otaSDK.cancleOTA();
                        otaSDK.close();
                        // Clearing the field right after close keeps later code paths from
                        // reaching the closed instance.
                        otaSDK = null;
                    }
                    // 取消旧的延迟启动
                    if (pendingStartRunnable != null) {
                        // The replaced delayed start never runs. Its callback gets an
                        // ERR_OTA_INTERNAL error rather than a cancelled event, because it never
                        // reached the SDK.
                        mainHandler.removeCallbacks(pendingStartRunnable);
                        pendingStartRunnable = null;
                        // The same callback passed again stays for the new start.
                        if (pendingStartCallback != null && pendingStartCallback != callback) {
                            sendError(pendingStartCallback, ERR_OTA_INTERNAL,
                                "OTA 已被新会话替换");
                            pendingStartCallback = null;
                        }
                    }
                    // Recording the callback here lets cancelOTA and destroyOTA send it a
                    // cancelled event while the start is still waiting.
                    pendingStartCallback = callback;

                    // 延迟 2 秒启动；执行时会话已变则放弃
                    // Runs on the main looper under the same monitor as startOTA and cancelOTA.
                    // The pending fields are cleared first so a later cancel finds nothing to
                    // remove. If a cancel or newer start bumped the session ID during the wait,
                    // the caller gets an error instead of an update.
                    pendingStartRunnable = () -> {
                        synchronized (OTAModule.this) {
                            pendingStartRunnable = null;
                            pendingStartCallback = null;
                            // Worked case: a start at t=0 captures id 5. A cancel at t=1 s makes
                            // the id 6 and normally also removes this task. If the task still
                            // runs, 5 ≠ 6 sends it down the error branch.
                            if (mySessionId == currentSessionId.get()) {
                                try {
                                    // Exceptions are reported here rather than rethrown, because
                                    // nothing on the main looper would report them to the caller.
                                    startOTAInternal(context, address, filePath, callback, "OTA", mySessionId);
                                } catch (Exception e) {
                                    Log.e(TAG, "startOTA delayed exception", e);
                                    sendError(callback, ERR_OTA_INTERNAL, e.getMessage());
                                }
                            } else {
                                bridgeLog("W", "OTA", "pendingStartRunnable 执行时会话已变" +
                                    " sid=" + mySessionId + "/" + currentSessionId + "，跳过");
                                sendError(callback, ERR_OTA_INTERNAL,
                                    "OTA 已被取消或被新会话替换");
                            }
                        }
                    };
                    // The two-second wait separates the synchronous close of the old SDK from the
                    // construction of the new one.
                    mainHandler.postDelayed(pendingStartRunnable, 2000);
                } catch (Exception e) {
                    Log.e(TAG, "startOTA exception", e);
                    sendError(callback, ERR_OTA_INTERNAL, e.getMessage());
                }
                // The delayed branch ends here. The direct start below is only for the case with
                // no prior SDK and no queued start.
                return;
            }

            // 无旧会话，直接启动
            try {
                // This runs on the calling thread (uiThread = false) while holding the module
                // monitor. Any RuntimeException has already reset state inside startOTAInternal
                // before it reaches this catch.
                startOTAInternal(context, address, filePath, callback, "OTA", mySessionId);
            } catch (Exception e) {
                Log.e(TAG, "startOTA exception", e);
                sendError(callback, ERR_OTA_INTERNAL, e.getMessage());
            }

        } catch (Exception e) {
            Log.e(TAG, "startOTA exception", e);
            sendError(callback, ERR_OTA_INTERNAL, e.getMessage());
        }
    }

    /**
     * 开始修复 OTA 升级，使用 updateFirwareRepair 通道。
     * 会话处理同 startOTA。
     *
     * @param options Map 包含 otaMac(String) 和 filePath(String)
     * @param callback JS 回调
     */
    @UniJSMethod(uiThread = false)
    public synchronized void startRepairOTA(JSONObject options, final UniJSCallback callback) {
        // Validation and session handling mirror startOTA. Only the otaMac key, the message texts
        // and the SDK entry point updateFirwareRepair differ.
        if (options == null) {
            sendError(callback, ERR_OTA_INVALID_PARAMS, "options is required");
            return;
        }

        String otaMac = options.getString("otaMac");
        String filePath = options.getString("filePath");

        if (otaMac == null || otaMac.isEmpty()) {
            sendError(callback, ERR_OTA_INVALID_PARAMS, "otaMac is required");
            return;
        }
        if (filePath == null || filePath.isEmpty()) {
            sendError(callback, ERR_OTA_INVALID_PARAMS, "filePath is required");
            return;
        }

        bridgeLog("I", "OTA", "startRepairOTA: otaMac=" + otaMac + ", filePath=" + filePath);

        try {
            Context context = getContext();
            if (context == null) {
                sendError(callback, ERR_OTA_NO_CONTEXT, "无法获取 Context");
                return;
            }

            // 1. 环境检测
            int envErr = checkEnvironmentForOTA(context);
            if (envErr != 0) {
                sendError(callback, envErr, "修复 OTA 环境不可用: code=" + envErr);
                return;
            }

            // 清理旧会话
            int mySessionId = currentSessionId.incrementAndGet();
            currentStage = null;
            // 旧会话的 active callback 还活着 → invoke replaced 给 JS 释放
            UniJSCallback replaced = activeStartCallback;
            activeStartCallback = null;
            // This is the same replaced notice as in startOTA, skipped when the same callback is
            // passed again.
            if (replaced != null && replaced != callback) {
                mainHandler.post(() -> {
                    JSONObject data = new JSONObject();
                    data.put("type", "replaced");
                    data.put("message", "修复 OTA 已被新会话替换");
                    try { replaced.invoke(data); } catch (Exception ignored) {}
                });
            }

            // 同 startOTA：存在旧 SDK 或待启动任务时先清理，再延迟启动
            if (otaSDK != null || pendingStartRunnable != null) {
                try {
                    if (otaSDK != null) {
                        // The no-op callback silences the old SDK, including its onLog, before it
                        // is cancelled and closed.
                        otaSDK.setFirewareCallBack(new UpdateFirewareCallBack() {
                            @Override public void onUpdateComplete() {}
                            @Override public void onProcess(float progress) {}
                            @Override public void onError(int errorCode) {}
                            @Override public void onStageChange(String stage) {}
                            @Override public void onLog(String level, String tag, String message) {}
                        });
                        otaSDK.cancleOTA();
                        otaSDK.close();
                        otaSDK = null;
                    }
                    // 取消旧的延迟启动
                    if (pendingStartRunnable != null) {
                        mainHandler.removeCallbacks(pendingStartRunnable);
                        pendingStartRunnable = null;
                        // The same callback passed again stays for the new start.
                        if (pendingStartCallback != null && pendingStartCallback != callback) {
                            sendError(pendingStartCallback, ERR_OTA_INTERNAL,
                                "修复 OTA 已被新会话替换");
                            pendingStartCallback = null;
                        }
                    }
                    pendingStartCallback = callback;

                    // The repair delayed task follows the same rules as in startOTA: it clears
                    // both pending fields, checks the captured session, then starts or reports an
                    // error.
                    pendingStartRunnable = () -> {
                        synchronized (OTAModule.this) {
                            pendingStartRunnable = null;
                            pendingStartCallback = null;
                            if (mySessionId == currentSessionId.get()) {
                                try {
                                    startRepairOTAInternal(context, otaMac, filePath, callback, "Repair OTA", mySessionId);
                                } catch (Exception e) {
                                    Log.e(TAG, "startRepairOTA delayed exception", e);
                                    sendError(callback, ERR_OTA_INTERNAL, e.getMessage());
                                }
                            } else {
                                bridgeLog("W", "OTA", "pendingStartRunnable(Repair) 执行时会话已变" +
                                    " sid=" + mySessionId + "/" + currentSessionId + "，跳过");
                                sendError(callback, ERR_OTA_INTERNAL,
                                    "修复 OTA 已被取消或被新会话替换");
                            }
                        }
                    };
                    mainHandler.postDelayed(pendingStartRunnable, 2000);
                } catch (Exception e) {
                    Log.e(TAG, "startRepairOTA exception", e);
                    sendError(callback, ERR_OTA_INTERNAL, e.getMessage());
                }
                return;
            }

            // 同 startOTA：无旧会话，直接启动
            try {
                startRepairOTAInternal(context, otaMac, filePath, callback, "Repair OTA", mySessionId);
            } catch (Exception e) {
                Log.e(TAG, "startRepairOTA exception", e);
                sendError(callback, ERR_OTA_INTERNAL, e.getMessage());
            }

        } catch (Exception e) {
            Log.e(TAG, "startRepairOTA exception", e);
            sendError(callback, ERR_OTA_INTERNAL, e.getMessage());
        }
    }

    /** 普通 OTA 内部启动（从 startOTA 直接调用或延迟任务中调用） */
    private void startOTAInternal(Context context, String address, String filePath,
                                  UniJSCallback callback, String label, int sessionId) {
        // Callers hold the module monitor. The completed flag is fresh for each run and is shared
        // only with this run's callback, so at most one complete or error event can reach JS.
        lastProgressPercent = -1;
        final AtomicBoolean completed = new AtomicBoolean(false);
        activeStartCallback = callback;

        bridgeLog("I", "OTA", "startOTAInternal: label=" + label + " address=" + address + " sid=" + sessionId);
        // 构造或启动抛 RuntimeException 时复位状态后上抛，由调用方 sendError
        try {
            // The callback exists before the SDK does, so events the SDK fires during
            // updateFirware are already filtered by session.
            otaSDK = new OTASDKUtils(context, createOTACallback(callback, label, completed, sessionId));
            otaSDK.updateFirware(address, filePath);
        } catch (RuntimeException e) {
            bridgeLog("E", "OTA", "startOTAInternal 构造异常: " + e.getMessage());
            // On a startup failure, the completed flag drops anything the half-built SDK still
            // delivers. Clearing the active callback means a later cancel does not send cancelled
            // to a caller that the rethrow already routes to sendError.
            completed.set(true);
            activeStartCallback = null;
            otaSDK = null;
            throw e;
        }
    }

    /** 修复 OTA 内部启动 */
    private void startRepairOTAInternal(Context context, String otaMac, String filePath,
                                        UniJSCallback callback, String label, int sessionId) {
        // This mirrors startOTAInternal, except that updateFirwareRepair is the SDK entry point.
        lastProgressPercent = -1;
        final AtomicBoolean completed = new AtomicBoolean(false);
        activeStartCallback = callback;

        bridgeLog("I", "OTA", "startRepairOTAInternal: label=" + label + " otaMac=" + otaMac + " sid=" + sessionId);
        try {
            otaSDK = new OTASDKUtils(context, createOTACallback(callback, label, completed, sessionId));
            otaSDK.updateFirwareRepair(otaMac, filePath);
        } catch (RuntimeException e) {
            bridgeLog("E", "OTA", "startRepairOTAInternal 构造异常: " + e.getMessage());
            completed.set(true);
            activeStartCallback = null;
            otaSDK = null;
            throw e;
        }
    }

    /** 构建 OTA 回调，所有回调前检查会话 ID 和完成标志 */
    private UpdateFirewareCallBack createOTACallback(
            final UniJSCallback callback, final String label,
            final AtomicBoolean completed, final int mySessionId) {
        // Every handler except onLog compares the captured session ID with the current one first.
        // The complete, error, progress, retry and stage handlers also honour the shared completed
        // flag.
        return new UpdateFirewareCallBack() {
            @Override
            public void onUpdateComplete() {
                bridgeLog("I", "OTA", "onUpdateComplete sid=" + mySessionId);
                // A late complete from a replaced or cancelled session is dropped before the mark
                // is cleared. This leaves the persisted mark as the cancel decided.
                if (mySessionId != currentSessionId.get()) {
                    bridgeLog("W", "OTA", "onUpdateComplete 后到 sid=" + mySessionId + "/" + currentSessionId + "，忽略");
                    return;
                }
                // compareAndSet lets only the first terminal event through, so an error that
                // arrives after complete, or a second complete, is dropped.
                if (!completed.compareAndSet(false, true)) return;
                activeStartCallback = null;
                // OTA 成功完成 → 清理持久化标记
                clearOtaInProgressMark();
                bridgeLog("I", "OTA", label + " complete");
                // sendComplete uses invoke rather than invokeAndKeepAlive, which ends this JS
                // callback.
                sendComplete(callback);
            }

            @Override
            public void onProcess(float progress) {
                // sendProgress checks the session again and also drops reports whose whole percent
                // has not changed.
                if (mySessionId != currentSessionId.get()) return;
                if (completed.get()) return;
                sendProgress(callback, progress, mySessionId);
            }

            @Override
            public void onError(int errorCode) {
                bridgeLog("E", "OTA", "onError: code=" + errorCode + " sid=" + mySessionId);
                // 旧会话的错误直接丢弃，不打扰新会话
                if (mySessionId != currentSessionId.get()) {
                    bridgeLog("I", "OTA", "onError 后到 sid=" + mySessionId + "/" + currentSessionId + "，忽略");
                    return;
                }
                // After an earlier complete or error, this error is silently discarded.
                if (!completed.compareAndSet(false, true)) return;
                activeStartCallback = null;
                bridgeLog("E", "OTA", label + " error: " + errorCode);
                String errMsg = ErrorCode.getMessage(errorCode);
                // 对错误码 2002-2006，在 message 追加最近一次 GATT 断开状态
                if (errorCode == ErrorCode.CONNECT_FAILED
                        || errorCode == ErrorCode.CONNECT_LOST
                        || errorCode == ErrorCode.OTA_CONNECT_FAILED
                        || errorCode == ErrorCode.OTA_CONNECT_LOST
                        || errorCode == ErrorCode.RECONNECT_FAILED) {
                    // -1 means there is no SDK to ask. Only a non-negative status is appended, and
                    // the text ends with " (GATT status=N)".
                    int gattStatus = otaSDK != null ? otaSDK.getLastDisconnectStatus() : -1;
                    if (gattStatus >= 0) {
                        errMsg += " (GATT status=" + gattStatus + ")";
                    }
                }
                // Like complete, an error is a terminal invoke that ends the JS callback.
                sendError(callback, errorCode, errMsg);
            }

            @Override
            public void onRetry(int retryCount, int maxRetries, String errorName) {
                // Retries from a finished or stale run are not reported to JS, and they are not
                // logged through the bridge either.
                if (mySessionId != currentSessionId.get() || completed.get()) return;
                bridgeLog("W", "OTA", "retry: " + retryCount + "/" + maxRetries + " reason=" + errorName);
                // 用 keepAlive invoke，让回调保持存活以继续上报后续事件
                if (callback != null) {
                    JSONObject data = new JSONObject();
                    data.put("type", "retry");
                    data.put("attempt", retryCount);
                    data.put("max", maxRetries);
                    data.put("reason", errorName);
                    try {
                        // A keep-alive invoke is used because more progress, stage and terminal
                        // events follow on the same callback.
                        callback.invokeAndKeepAlive(data);
                    } catch (Exception e) {
                        bridgeLog("W", "OTA", "retry invoke 异常: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onStageChange(String stage) {
                bridgeLog("I", "OTA", "onStageChange: " + stage + " sid=" + mySessionId);
                // 会话不匹配直接忽略（旧会话 stage 不打扰新会话）
                if (mySessionId != currentSessionId.get()) {
                    bridgeLog("W", "OTA", "onStageChange 后到 (" + stage + ") sid=" + mySessionId
                        + "/" + currentSessionId + "，忽略");
                    return;
                }
                if (completed.get()) return;
                // Only the current, unfinished run updates currentStage, which cancelOTA reads to
                // decide whether to keep the mark.
                currentStage = stage;
                // 进入 entering_ota 时写入持久化半砖标记
                if ("entering_ota".equals(stage)) {
                    try {
                        // The mark is written through ContextHelper.getContext, the same lookup
                        // that the clear and read methods use. A null context skips the write, and
                        // the stage event is still sent.
                        Context ctx = ContextHelper.getContext(OTAModule.this);
                        if (ctx != null) {
                            // The mark is written with commit before sendStageChange, so it is on
                            // disk by the time JS sees entering_ota.
                            ctx.getSharedPreferences(OTA_PREFS_NAME, Context.MODE_PRIVATE)
                                .edit()
                                .putBoolean(KEY_OTA_IN_PROGRESS, true)
                                .putLong(KEY_TIMESTAMP, System.currentTimeMillis())
                                .commit();  // 同步写盘
                            bridgeLog("I", "OTA", "半砖标记已同步写入 SharedPreferences (commit)");
                        }
                    } catch (Exception e) {
                        bridgeLog("W", "OTA", "写入半砖标记失败: " + e.getMessage());
                    }
                }
                // The stage event is a keep-alive invoke, so the same callback can still get later
                // events.
                sendStageChange(callback, stage);
            }

            // Logs are neither session-filtered nor completion-filtered. An SDK keeps reaching the
            // bridge until its callback is swapped, and cancelOTA does not swap it, so a cancelled
            // SDK can still log until it is closed.
            @Override
            public void onLog(String level, String tag, String message) {
                // SDK 日志统一走这里路由到 JS 侧 + Logcat
                bridgeLog(level, tag, message);
            }
        };
    }

    /**
     * 取消当前 OTA 升级。
     *
     * <p>递增会话 ID 使旧会话回调失效，并通知进行中/待启动会话的回调 {type:'cancelled'}。
     * 处于危险阶段时保留半砖标记，否则清除。SDK 先 cancleOTA，80ms 后在后台线程 close。
     */
    @UniJSMethod(uiThread = false)
    public synchronized void cancelOTA(final UniJSCallback callback) {
        // Advancing the session ID first turns every later event from the current SDK into a
        // no-op. cancelOTA always answers its own callback with cancelled, even when nothing is
        // running.
        currentSessionId.incrementAndGet();

        // 通知旧会话回调 cancelled
        UniJSCallback oldCb = activeStartCallback;
        activeStartCallback = null;
        // The notice is posted to the main looper. If the caller passes the running callback in as
        // the cancel callback, it gets only the direct cancelled below.
        if (oldCb != null && oldCb != callback) {
            mainHandler.post(() -> {
                JSONObject data = new JSONObject();
                data.put("type", "cancelled");
                oldCb.invoke(data);
            });
        }

        // 按当前阶段决定是否清除半砖标记
        // - 危险阶段（entering_ota / uploading / rebooting / reconnecting / scanning_ota /
        //   connecting_ota / preparing）保留标记，供修复
        // - 其他阶段清除
        String stage = currentStage;
        // For example, a last stage of "uploading" keeps the mark so repair can be offered. A null
        // stage, meaning none reported since the last start, or any unlisted name clears it.
        boolean dangerousPhase = stage != null && (
            "entering_ota".equals(stage) ||
            "scanning_ota".equals(stage) ||
            "connecting_ota".equals(stage) ||
            "preparing".equals(stage) ||
            "uploading".equals(stage) ||
            "rebooting".equals(stage) ||
            "reconnecting".equals(stage)
        );
        if (dangerousPhase) {
            bridgeLog("W", "OTA", "危险阶段 (" + stage + ") cancel，保留半砖标记供修复");
        } else {
            clearOtaInProgressMark();
        }
        // Resetting the stage and the percent means a cancel issued right after a new start does
        // not act on the previous run's values.
        currentStage = null;

        lastProgressPercent = -1;

        // 取消待启动的延迟任务
        if (pendingStartRunnable != null) {
            // A start that has not run yet is removed from the queue. Its callback gets a
            // cancelled event, not the error it would get from a replacing start.
            mainHandler.removeCallbacks(pendingStartRunnable);
            pendingStartRunnable = null;
            // OTA 从未真正启动，只发 cancelled 了结
            if (pendingStartCallback != null) {
                final UniJSCallback finalPending = pendingStartCallback;
                pendingStartCallback = null;
                mainHandler.post(() -> {
                    JSONObject data = new JSONObject();
                    data.put("type", "cancelled");
                    finalPending.invoke(data);
                });
            }
        }

        // 释放 SDK：先取消，80ms 后在后台线程 close
        if (otaSDK != null) {
            // Nulling the field before the delayed close lets a start issued right after this
            // cancel take the immediate path instead of the 2-second one.
            final OTASDKUtils sdk = otaSDK;
            otaSDK = null;

            // cancleOTA runs synchronously on the calling thread. The old callback stays
            // installed, but the advanced session ID mutes everything except its logs.
            sdk.cancleOTA();

            // The delayed task only hands close to the worker thread, so the main looper is not
            // blocked by the close.
            pendingCloseRunnable = () -> {
                // Cleared when it runs, so destroyOTA only runs early a close that has not started
                // yet.
                pendingCloseRunnable = null;
                // 执行器已被 destroyOTA 关闭时 submit 会抛 RejectedExecutionException，改为当前线程 close
                try {
                    // The task captures the local sdk, so close targets the cancelled instance
                    // even if otaSDK has since been replaced.
                    otaCloseExecutor.submit(() -> {
                        try {
                            sdk.close();
                            Log.i(TAG, "OTA cancelled, GATT released");
                        } catch (Exception e) {
                            Log.w(TAG, "sdk.close 异常: " + e.getMessage());
                        }
                    });
                } catch (RejectedExecutionException reje) {
                    // This fallback covers a cancel after destroyOTA has shut down the executor.
                    // In that case close runs on the main looper instead.
                    Log.w(TAG, "otaCloseExecutor 已关闭，inline sdk.close");
                    try {
                        sdk.close();
                    } catch (Exception e) {
                        Log.w(TAG, "inline sdk.close 异常: " + e.getMessage());
                    }
                }
            };
            // The 80 ms delay separates cancleOTA from close.
            mainHandler.postDelayed(pendingCloseRunnable, 80);
        }

        // Unlike the notices to the old callbacks, this reply is invoked directly on the calling
        // thread.
        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("type", "cancelled");
            callback.invoke(result);
        }
    }

    // ==================== 本地持久化标记查询 ====================

    private static final String OTA_PREFS_NAME = "ota_state";
    /**
     * The mark is a flag plus the write time in epoch milliseconds. Both keys are written together
     * and removed together.
     */
    private static final String KEY_OTA_IN_PROGRESS = "ota_in_progress";
    private static final String KEY_TIMESTAMP = "timestamp";

    /**
     * 从 SharedPreferences 读取半砖标记，直接 invoke 回调。
     * 回调数据：{ inProgress: boolean, timestamp: long }，失败时附带 error。
     */
    @UniJSMethod(uiThread = false)
    public void getOtaInProgressFromNative(final UniJSCallback callback) {
        // This method is not synchronized and only reads. A missing mark gives inProgress false
        // and timestamp 0, and so does a missing context or a read failure, except that those two
        // also add an error field.
        JSONObject result = new JSONObject();
        try {
            Context ctx = ContextHelper.getContext(this);
            if (ctx != null) {
                SharedPreferences prefs =
                    ctx.getSharedPreferences(OTA_PREFS_NAME, Context.MODE_PRIVATE);
                boolean inProgress = prefs.getBoolean(KEY_OTA_IN_PROGRESS, false);
                long timestamp = prefs.getLong(KEY_TIMESTAMP, 0L);
                result.put("inProgress", inProgress);
                result.put("timestamp", timestamp);
            } else {
                result.put("inProgress", false);
                result.put("timestamp", 0L);
                result.put("error", "no_context");
            }
        } catch (Exception e) {
            result.put("inProgress", false);
            result.put("timestamp", 0L);
            result.put("error", e.getMessage());
        }
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /** 清除半砖标记。内部私有, 供 onUpdateComplete / cancelOTA 调用。 */
    private void clearOtaInProgressMark() {
        // The removal uses commit, so it is on disk before the method returns. A failure is only
        // logged, and the mark then stays set.
        try {
            Context ctx = ContextHelper.getContext(this);
            if (ctx != null) {
                ctx.getSharedPreferences(OTA_PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_OTA_IN_PROGRESS)
                    .remove(KEY_TIMESTAMP)
                    .commit();
            }
        } catch (Exception e) {
            Log.w(TAG, "清除半砖标记失败: " + e.getMessage());
        }
    }

    // ==================== 内部工具方法 ====================

    /**
     * OTA 环境检测：蓝牙硬件、蓝牙开关及 Android S+ 蓝牙权限。
     * @return int -- 0 通过，否则为错误码 (ERR_OTA_*)
     */
    private int checkEnvironmentForOTA(Context context) {
        // The checks run in order: system service, adapter, enabled state, then permissions. The
        // first failure decides the code, so Bluetooth being off is reported even when the
        // permissions are also missing.
        try {
            BluetoothManager mgr =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mgr == null) return ERR_OTA_NO_HARDWARE;

            BluetoothAdapter adapter = mgr.getAdapter();
            if (adapter == null) return ERR_OTA_NO_HARDWARE;

            // 蓝牙关闭直接报错
            if (!adapter.isEnabled()) {
                return ERR_OTA_BLUETOOTH_OFF;
            }

            // Android S+(API 31) 显式权限检测
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // BLUETOOTH_SCAN and BLUETOOTH_CONNECT both map to ERR_OTA_BLUETOOTH_UNAUTHORIZED.
                // Below API 31, no permission is checked here.
                if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN)
                        != PackageManager.PERMISSION_GRANTED) {
                    return ERR_OTA_BLUETOOTH_UNAUTHORIZED;
                }
                if (context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    return ERR_OTA_BLUETOOTH_UNAUTHORIZED;
                }
            }
        } catch (Exception e) {
            // 异常不阻止 OTA（让子 SDK 自行处理）
            bridgeLog("W", "OTA", "checkEnvironmentForOTA 异常: " + e.getMessage());
        }
        return 0;
    }

    /**
     * Reports are deduplicated by truncated percent while the raw float is sent. For example, 12.3
     * is sent, 12.9 is dropped because it also truncates to 12, and 13.0 is sent.
     */
    private void sendProgress(UniJSCallback callback, float progress, int mySessionId) {
        if (mySessionId != currentSessionId.get()) return;
        int pct = (int) progress;
        if (pct == lastProgressPercent) return;
        lastProgressPercent = pct;
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("type", "progress");
            data.put("progress", progress);
            // progress 持续上报，keepAlive 模式容许多次 invoke
            callback.invokeAndKeepAlive(data);
        }
    }

    /**
     * A stage event keeps the callback alive, just like a progress event.
     */
    private void sendStageChange(UniJSCallback callback, String stage) {
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("type", "stageChange");
            data.put("stage", stage);
            callback.invokeAndKeepAlive(data);
        }
    }

    /**
     * A null callback is ignored, and the SDK run still counts as complete.
     */
    private void sendComplete(UniJSCallback callback) {
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("type", "complete");
            callback.invoke(data);
        }
    }

    /**
     * This is the one terminal error shape used for bridge codes and SDK codes alike. A null
     * callback makes the error invisible to JS.
     */
    private void sendError(UniJSCallback callback, int code, String message) {
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("type", "error");
            data.put("code", code);
            data.put("message", message);
            callback.invoke(data);
        }
    }

    /**
     * 销毁 OTA：使旧会话失效，通知待启动/进行中会话的回调 {type:'cancelled'}，
     * 同步关闭 SDK 并关闭后台执行器，最后回调 {type:'destroyed'}。
     */
    @JSONField(serialize = false)
    @UniJSMethod(uiThread = false)
    public synchronized void destroyOTA(final UniJSCallback callback) {
        // 1. 使旧会话回调失效
        currentSessionId.incrementAndGet();
        // 2. 取消待启动的延迟任务
        if (pendingStartRunnable != null) {
            // Unlike cancelOTA, this step leaves the persisted mark alone, and it sends cancelled
            // to a recorded pending callback even when no delayed task is queued.
            mainHandler.removeCallbacks(pendingStartRunnable);
            pendingStartRunnable = null;
        }
        if (pendingStartCallback != null) {
            final UniJSCallback pending = pendingStartCallback;
            pendingStartCallback = null;
            mainHandler.post(() -> {
                JSONObject data = new JSONObject();
                data.put("type", "cancelled");
                try { pending.invoke(data); } catch (Exception ignored) {}
            });
        }
        // 3. 通知进行中会话的回调 cancelled
        if (activeStartCallback != null) {
            // The notices are posted and guarded by try blocks, so a failing JS callback cannot
            // interrupt the teardown below.
            final UniJSCallback activeOld = activeStartCallback;
            activeStartCallback = null;
            mainHandler.post(() -> {
                JSONObject data = new JSONObject();
                data.put("type", "cancelled");
                try { activeOld.invoke(data); } catch (Exception ignored) {}
            });
        }
        // 4. 尚未执行的延迟 close 任务立即执行，由下方执行器关闭前完成
        if (pendingCloseRunnable != null) {
            // Running the pending close here submits it to the executor before the shutdown below,
            // so that close still gets its chance to finish within the 500 ms wait.
            mainHandler.removeCallbacks(pendingCloseRunnable);
            pendingCloseRunnable.run();
        }
        try {
            // An SDK that is still running is closed synchronously on the calling thread, with no
            // cancleOTA first. Its callbacks are already muted by the advanced session ID.
            final OTASDKUtils oldSdk = otaSDK;
            otaSDK = null;
            if (oldSdk != null) {
                // 同步关闭旧 SDK
                try { oldSdk.close(); } catch (Exception e) { Log.w(TAG, "destroyOTA sdk.close 异常: " + e.getMessage()); }
            }
            // 关闭后台执行器，最多等待 500ms
            if (otaCloseExecutor != null && !otaCloseExecutor.isShutdown()) {
                // shutdown lets submitted closes finish. After 500 ms, or if the wait is
                // interrupted, shutdownNow interrupts them, and the thread's interrupt flag is
                // restored. Once shut down, later cancel closes take the inline fallback.
                otaCloseExecutor.shutdown();
                try {
                    if (!otaCloseExecutor.awaitTermination(500, TimeUnit.MILLISECONDS)) {
                        otaCloseExecutor.shutdownNow();
                    }
                } catch (InterruptedException ie) {
                    otaCloseExecutor.shutdownNow();
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "destroyOTA shutdown 异常: " + e.getMessage());
        }
        // destroyed is always the last event, sent directly after the teardown.
        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("type", "destroyed");
            callback.invoke(data);
        }
    }


    /**
     * 日志桥接：写 Logcat，并在设置了日志回调时转发给 JS 侧。
     */
    private void bridgeLog(String level, String tag, String message) {
        // Levels "E", "W", "I" and "D" map to the matching Log calls, and any other level,
        // including SDK-supplied ones, logs at debug. JS receives the tag without the PhyOTA
        // prefix.
        String fullTag = TAG + "." + tag;
        switch (level) {
            case "E": Log.e(fullTag, message); break;
            case "W": Log.w(fullTag, message); break;
            case "I": Log.i(fullTag, message); break;
            case "D": Log.d(fullTag, message); break;
            default:  Log.d(fullTag, message); break;
        }
        // 未设置回调时只写 Logcat
        UniJSCallback cb = logCallback;
        if (cb != null) {
            JSONObject data = new JSONObject();
            data.put("type", "log");
            data.put("level", level);
            data.put("tag", tag);
            data.put("message", message);
            // A keep-alive invoke lets one registered log callback receive every later message
            // until it is replaced.
            cb.invokeAndKeepAlive(data);
        }
    }
}
