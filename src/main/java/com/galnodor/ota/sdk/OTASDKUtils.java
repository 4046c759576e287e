/*
 * Drives one firmware update as a chain of named stages on a private handler thread, starting each
 * stage on an OTAUtils engine and moving on when that engine's callbacks arrive on the same
 * thread. The public methods only set flags or post work, so stage, retry and the target addresses
 * are read and written on that thread alone. enterStage resets the retry count on a real change of
 * stage, reports the stage and runs it; a failed connect or an unmatched scan goes through
 * retryOrFail, which reruns the same stage later. Once an error or completion is reported,
 * cancelled is set and the engine callbacks stop advancing the stages.
 */
package com.galnodor.ota.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.galnodor.ota.sdk.beans.ErrorCode;
import com.galnodor.ota.sdk.beans.FirmWareFile;
import com.galnodor.ota.sdk.ble.OTAUtilsCallBack;
import com.galnodor.ota.sdk.firware.UpdateFirewareCallBack;

/**
 * Runs a firmware update through OTAUtils, step by step, and tells the UpdateFirewareCallBack:
 * connecting → entering_ota → scanning_ota → connecting_ota → preparing → uploading → rebooting
 * → reconnecting → onUpdateComplete. A repair starts at scanning_ota and completes after
 * rebooting. A step that fails is tried again MAX_RETRY times, then reported through onError.
 */
public class OTASDKUtils {
    private static final String TAG = "OTASDK";

    public static final String STAGE_CONNECTING = "connecting";
    public static final String STAGE_ENTERING_OTA = "entering_ota";
    public static final String STAGE_SCANNING_OTA = "scanning_ota";
    public static final String STAGE_CONNECTING_OTA = "connecting_ota";
    public static final String STAGE_PREPARING = "preparing";
    public static final String STAGE_UPLOADING = "uploading";
    public static final String STAGE_REBOOTING = "rebooting";
    public static final String STAGE_RECONNECTING = "reconnecting";

    /**
     * Each stage gets up to three attempts: the first plus two retries. Traced: fail with retry 0
     * → retry 1, rerun; fail → retry 2, rerun; fail → 2 >= 2, error reported.
     */
    static final int MAX_RETRY = 2;
    static final long RETRY_DELAY_MS = 1000;
    /**
     * Armed anew for every scan attempt, so a repair that never finds the boot loader gives up
     * after three scans of this length.
     */
    static final long SCAN_TIMEOUT_MS = 10000;
    /** Time the device takes to restart before it is connected again. */
    static final long RESTART_DELAY_MS = 1000;

    /**
     * Volatile because setFirewareCallBack may run on any thread; every use copies it into a local
     * so the null check and the call see the same object.
     */
    private volatile UpdateFirewareCallBack callBack;
    private final HandlerThread thread;
    private final Handler handler;
    private final OTAUtils otaUtils;

    /**
     * Written by callers on other threads (cancleOTA, close) and by error and complete on the
     * engine thread, and checked by every engine callback.
     */
    private volatile boolean cancelled;
    private volatile boolean closed;
    /**
     * These run fields are set in start's posted task and read only by code running on the handler
     * thread.
     */
    private String stage;
    private String address;
    private String otaMac;
    private String filePath;
    private boolean repair;
    /**
     * Counts retries of the current stage only; enterStage clears it when the stage name changes.
     */
    private int retry;
    /**
     * Kept as one Runnable instance so removeCallbacks can find and remove the posted timeout.
     */
    private final Runnable scanTimeout = this::onScanTimeout;

    public OTASDKUtils(Context context, UpdateFirewareCallBack callBack) {
        this.callBack = callBack;
        // The thread must be started before getLooper, which returns the looper only once the
        // thread runs.
        thread = new HandlerThread("OTA-Engine");
        thread.start();
        handler = new Handler(thread.getLooper());
        // The engine gets the same handler, so its GATT and scan events run on this thread in
        // order with the stage logic.
        otaUtils = new OTAUtils(context, engineCallBack, handler);
    }

    public void setFirewareCallBack(UpdateFirewareCallBack callBack) {
        this.callBack = callBack;
    }

    /** Updates the device at address, from app mode through its boot loader and back. */
    public void updateFirware(String address, String filePath) {
        // The boot loader address is derived from the app address before anything runs.
        start(address, otaMacOf(address), filePath, false);
    }

    /** Updates a device stuck in its boot loader at otaMac. */
    public void updateFirwareRepair(String otaMac, String filePath) {
        // No app address: a repair never enters the connecting or reconnecting stages, which are
        // the only ones that use it.
        start(null, otaMac, filePath, true);
    }

    /** Stops the update; nothing more reaches the callback. */
    public void cancleOTA() {
        cancelled = true;
        // Posted so the close runs on the engine thread after work already queued;
        // removeCallbacksAndMessages(null) drops pending retries, the scan timeout, delayed stage
        // entries and any engine events still waiting in the queue.
        handler.post(() -> {
            handler.removeCallbacksAndMessages(null);
            otaUtils.close();
        });
    }

    /** Releases the GATT and the engine thread; may be called twice. */
    public void close() {
        cancelled = true;
        // A second call returns here, after setting cancelled again.
        if (closed) return;
        closed = true;
        handler.post(otaUtils::close);
        // quitSafely still runs messages already due, including the close posted just above, and
        // drops delayed ones.
        thread.quitSafely();
    }

    public int getLastDisconnectStatus() {
        return otaUtils.getLastDisconnectStatus();
    }

    /** The boot loader's address: the app address with its last byte plus one. */
    static String otaMacOf(String address) {
        // Null or one-character addresses come back unchanged.
        if (address == null || address.length() < 2) return address;
        int split = address.length() - 2;
        try {
            // Only the last two characters are read as hex and incremented, with no carry: "…:0F"
            // gives "…:10", "…:FF" wraps to "…:00". The result is upper case; a non-hex tail
            // returns the address unchanged.
            int last = (Integer.parseInt(address.substring(split), 16) + 1) & 0xFF;
            return address.substring(0, split) + String.format("%02X", last);
        } catch (NumberFormatException e) {
            return address;
        }
    }

    private void start(String address, String otaMac, String filePath, boolean repair) {
        handler.post(() -> {
            // Fields are set before loadFile, because it reads filePath and error logs the current
            // stage.
            this.address = address;
            this.otaMac = otaMac;
            this.filePath = filePath;
            this.repair = repair;
            log("I", (repair ? "repair " + otaMac : "update " + address) + " from " + filePath);
            FirmWareFile file = loadFile();
            // Here the file is only checked and logged; it is loaded again in onPhyUpdate, once
            // the boot loader's MTU is known.
            if (file == null) return;
            log("I", "firmware: " + file.getList().size() + " partitions, " + file.getLength() + " bytes");
            enterStage(repair ? STAGE_SCANNING_OTA : STAGE_CONNECTING);
        });
    }

    /** The firmware file at filePath, cut at the current MTU; null after reporting its error. */
    private FirmWareFile loadFile() {
        FirmWareFile file = new FirmWareFile(filePath, true);
        if (file.getCode() == 200) return file;
        log("E", "firmware file code " + file.getCode());
        // Code 100 maps to FILE_NOT_FOUND, any other non-200 code to FILE_ERROR.
        error(file.getCode() == 100 ? ErrorCode.FILE_NOT_FOUND : ErrorCode.FILE_ERROR);
        return null;
    }

    private void enterStage(String next) {
        // Re-entering the same stage keeps its retry count.
        if (!next.equals(stage)) retry = 0;
        stage = next;
        UpdateFirewareCallBack cb = callBack;
        if (!cancelled && cb != null) cb.onStageChange(next);
        runStage();
    }

    private void runStage() {
        if (cancelled) return;
        // Preparing, uploading and rebooting do nothing here; their work is started by the
        // callback that enters them.
        switch (stage) {
            case STAGE_CONNECTING:
                otaUtils.connect(address, false);
                break;
            case STAGE_ENTERING_OTA:
                otaUtils.enterOta();
                break;
            case STAGE_SCANNING_OTA:
                // The timeout is posted before the scan starts; a matching advertisement removes
                // it in onDeviceSearch.
                handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
                otaUtils.startScan();
                break;
            case STAGE_CONNECTING_OTA:
                // prepareLink true: once connected the engine also sets MTU and PHY and ends in
                // onPhyUpdate, which starts the upload.
                otaUtils.connect(otaMac, true);
                break;
            case STAGE_RECONNECTING:
                otaUtils.connect(address, false);
                break;
            default:
                break;
        }
    }

    /** Tries the current step again, or reports code once the tries are used up. */
    private void retryOrFail(int code) {
        if (cancelled) return;
        if (retry >= MAX_RETRY) {
            error(code);
            return;
        }
        retry++;
        log("W", "retry " + retry + "/" + MAX_RETRY + " of " + stage);
        UpdateFirewareCallBack cb = callBack;
        if (cb != null) cb.onRetry(retry, MAX_RETRY, stage);
        // The rerun calls runStage, not enterStage, so no stage change is reported and the retry
        // count is kept.
        handler.postDelayed(this::runStage, RETRY_DELAY_MS);
    }

    private void error(int code) {
        // Any pending scan timeout is removed and the link closed before reporting, so no later
        // retry or event restarts the run.
        handler.removeCallbacks(scanTimeout);
        otaUtils.close();
        log("E", "error " + code + " in " + stage + ": " + ErrorCode.getMessage(code));
        UpdateFirewareCallBack cb = callBack;
        if (!cancelled && cb != null) cb.onError(code);
        // Set after reporting, so only the first error reaches onError; later ones are only
        // logged.
        cancelled = true;
    }

    private void complete() {
        otaUtils.close();
        UpdateFirewareCallBack cb = callBack;
        if (cb != null) cb.onUpdateComplete();
        // Afterwards every engine callback that checks cancelled stops at that check.
        cancelled = true;
    }

    private void onScanTimeout() {
        // The scan is stopped before the retry, so a rerun starts a fresh scan instead of stacking
        // a second one.
        otaUtils.stopScan();
        log("W", "boot loader " + otaMac + " not found");
        retryOrFail(ErrorCode.OTA_DEVICE_NOT_FOUND);
    }

    private void log(String level, String message) {
        UpdateFirewareCallBack cb = callBack;
        // Once cancelled, or with no callback, messages go to logcat instead.
        if (!cancelled && cb != null) cb.onLog(level, TAG, message);
        else Log.i(TAG, message);
    }

    private final OTAUtilsCallBack engineCallBack = new OTAUtilsCallBack() {
        @Override
        public void onDeviceSearch(BluetoothDevice device, int RSSI, byte[] record) {
            // Only advertisements from otaMac count, compared ignoring case because otaMacOf
            // yields upper case while a repair's otaMac comes from the caller as given.
            if (cancelled || !STAGE_SCANNING_OTA.equals(stage) || !otaMac.equalsIgnoreCase(device.getAddress())) return;
            handler.removeCallbacks(scanTimeout);
            otaUtils.stopScan();
            log("I", "boot loader found: " + device.getAddress() + " rssi=" + RSSI);
            enterStage(STAGE_CONNECTING_OTA);
        }

        @Override
        public void onConnectChange(boolean isConnected) {
            if (cancelled) return;
            log(isConnected ? "I" : "W", stage + (isConnected ? ": connected" : ": connection failed, status=" + getLastDisconnectStatus()));
            if (!isConnected) {
                // The error code follows the stage: connecting gives CONNECT_FAILED, reconnecting
                // RECONNECT_FAILED, connecting to the boot loader OTA_CONNECT_FAILED.
                retryOrFail(STAGE_CONNECTING.equals(stage) ? ErrorCode.CONNECT_FAILED
                        : STAGE_RECONNECTING.equals(stage) ? ErrorCode.RECONNECT_FAILED
                        : ErrorCode.OTA_CONNECT_FAILED);
            } else if (STAGE_CONNECTING.equals(stage)) {
                // A connect in connecting_ota is not handled here: that stage advances in
                // onPhyUpdate, after MTU and PHY.
                enterStage(STAGE_ENTERING_OTA);
            } else if (STAGE_RECONNECTING.equals(stage)) {
                log("I", "new firmware runs");
                complete();
            }
        }

        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            // Only the boot-loader connection asks for PHY, so the event is ignored in every other
            // stage.
            if (cancelled || !STAGE_CONNECTING_OTA.equals(stage)) return;
            log("I", "link ready: mtu=" + OTAUtils.MTU_SIZE + " txPhy=" + txPhy + " rxPhy=" + rxPhy + " status=" + status);
            // Loaded again now so its packets are cut at the MTU this link negotiated.
            FirmWareFile file = loadFile();
            if (file == null) return;
            // The stage is set before startOTA so the first onProcess, sent once the partition
            // table is accepted, moves it on to uploading.
            enterStage(STAGE_PREPARING);
            otaUtils.startOTA(file);
        }

        @Override
        public void onProcess(float process) {
            if (cancelled) return;
            // The first progress report (0 once the table is sent) turns preparing into uploading.
            if (STAGE_PREPARING.equals(stage)) enterStage(STAGE_UPLOADING);
            UpdateFirewareCallBack cb = callBack;
            if (cb != null) cb.onProcess(process);
        }

        @Override
        public void onOTAFinish() {
            if (cancelled) return;
            log("I", "upload finished");
            // Set before reboot so onReBootSuccess can tell this restart from the one after
            // entering OTA.
            enterStage(STAGE_REBOOTING);
            otaUtils.reboot();
        }

        @Override
        public void onReBootSuccess() {
            if (cancelled) return;
            log("I", stage + ": device restarted");
            // After entering OTA, the boot loader is scanned for once the device has had time to
            // restart; after the final reboot a repair is done, since it has no app address, while
            // an update reconnects to the app address.
            if (STAGE_ENTERING_OTA.equals(stage)) {
                handler.postDelayed(() -> enterStage(STAGE_SCANNING_OTA), RESTART_DELAY_MS);
            } else if (STAGE_REBOOTING.equals(stage) && repair) {
                complete();
            } else if (STAGE_REBOOTING.equals(stage)) {
                handler.postDelayed(() -> enterStage(STAGE_RECONNECTING), RESTART_DELAY_MS);
            }
        }

        @Override
        public void onDisconnect(int newState) {
            if (cancelled) return;
            log("W", stage + ": link lost, status=" + getLastDisconnectStatus());
            // Only a lost link while reconnecting is retried; in any other stage it ends the run:
            // CONNECT_LOST in app-mode stages, OTA_CONNECT_LOST in boot-loader stages.
            if (STAGE_RECONNECTING.equals(stage)) {
                retryOrFail(ErrorCode.RECONNECT_FAILED);
            } else {
                error(STAGE_CONNECTING.equals(stage) || STAGE_ENTERING_OTA.equals(stage)
                        ? ErrorCode.CONNECT_LOST : ErrorCode.OTA_CONNECT_LOST);
            }
        }

        @Override
        public void onError(int errorNum) {
            // Not guarded by cancelled: error itself closes the engine and reports only while not
            // cancelled.
            error(errorNum);
        }

        @Override
        public void onRetry(int retryCount, int maxRetry, String reason) {
            if (cancelled) return;
            log("W", "block resent (" + retryCount + "/" + maxRetry + ")");
            UpdateFirewareCallBack cb = callBack;
            if (cb != null) cb.onRetry(retryCount, maxRetry, reason);
        }

        @Override public void onStartSecurityData() { }

        @Override public void onResourceFinish() { }
    };
}
