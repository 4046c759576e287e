package com.daldebex.ble;

/**
 * BLE settings that BLEModule.setConfig writes and BLEModule and CoolerBleManager read when next
 * used. Times are in milliseconds.
 */
public class BleConfig {
    public static volatile int GATT_READ_TIMEOUT = 5000;
    public static volatile int GATT_WRITE_TIMEOUT = 5000;
    public static volatile int CONNECT_TIMEOUT = 15000;
    public static volatile int AUTO_CONNECT_TIMEOUT = 60000;
    /** Wait between the link coming up and service discovery. */
    public static volatile int CONNECTION_STABILIZE_DELAY = 300;
    /** Below 0 low power, 0 balanced, 1 or more high. */
    public static volatile int CONN_INTERVAL_PULLBACK_PRIORITY = 1;
    public static volatile int GATT_BUSY_RETRY_COUNT = 3;
    public static volatile int GATT_BUSY_RETRY_INTERVAL = 100;

    // Written by setConfig, with no consumer yet.
    public static volatile int CONNECT_RETRY_COUNT = 3;
    public static volatile int CONNECT_RETRY_INTERVAL = 1000;
    public static volatile int GATT_RETRY_COUNT = 3;
    public static volatile int GATT_RETRY_INTERVAL = 200;
    public static volatile int SCAN_TIMEOUT_DEFAULT = 10000;
    public static volatile int SCAN_RATE_LIMIT_WINDOW = 30000;
    public static volatile int SCAN_RATE_LIMIT_COUNT = 5;
    public static volatile float CONN_INTERVAL_THRESHOLD = 50f;
    public static volatile int CONN_INTERVAL_PULLBACK_MAX = 3;
    public static volatile boolean CONN_INTERVAL_PULLBACK_ENABLED = false;

    /**
     * True for the GATT statuses after which only a fresh connection helps: 133 (GATT_ERROR) and
     * 257 (GATT_FAILURE).
     */
    public static boolean isFatalGattStatus(int status) {
        return status == 133 || status == 257;
    }
}
