/*
 * Receives the events of an upgrade session: scan results, connection state, reboot, PHY update,
 * start of security data, OTA and resource results, progress, completion, error codes and retries.
 * Implementers override onRetry only if they need it.
 */
package com.galnodor.ota.sdk.ble;

import android.bluetooth.BluetoothDevice;

public interface OTACallBack {

    void onDeviceSearch(BluetoothDevice device, int RSSI, byte[] record);

    void onConnected(boolean isConnected);

    void onReboot();

    void onRebootSuccess();

    void onPhyUpdate();

    void onStartSecurityData();

    void onOTA(boolean isSuccess);

    void onResource(boolean isSuccess);

    void onProcess(float process);

    void onOTAFinish();

    void onResourceFinish();

    void onError(int errorNum);

    /**
     * 升级重试通知。
     *
     * 默认空实现（Java 8 default method），实现旧接口的类无需改动。
     *
     * @param retryCount 第几次重试
     * @param maxRetry 总重试上限
     * @param reason 重试原因简短描述
     */
    default void onRetry(int retryCount, int maxRetry, String reason) {
        // 默认不处理
    }

}
