/*
 * Receives low-level events of an upgrade session: connection changes, reboot success, PHY updates
 * with the raw BluetoothGatt values, progress, start of security data, completion, errors,
 * disconnect state and scan results. onRetry is the only method implementers may leave out.
 */
package com.galnodor.ota.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public interface OTAUtilsCallBack {

    void onConnectChange(boolean isConnected);

    void onReBootSuccess();

    void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status);

    void onProcess(float process);

    void onStartSecurityData();

    void onOTAFinish();

    void onResourceFinish();

    void onError(int errorNum);

    void onDisconnect(int newState);

    void onDeviceSearch(BluetoothDevice device, int RSSI, byte[] record);

    /**
     * 升级重试通知。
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
