package com.galnodor.ota.sdk.beans;

/**
 * The OTA SDK's failure codes, all below 2010. 2002 to 2006 are the failures that a GATT
 * disconnect status explains.
 */
public class ErrorCode {
    /** The firmware file does not exist (FirmWareFile code 100). */
    public static final int FILE_NOT_FOUND = 2000;
    /** The firmware file cannot be read or holds no partition (FirmWareFile code 101). */
    public static final int FILE_ERROR = 2001;
    /** The app-mode connection failed or never answered. */
    public static final int CONNECT_FAILED = 2002;
    /** The app-mode connection dropped. */
    public static final int CONNECT_LOST = 2003;
    /** The boot-loader connection failed or never answered. */
    public static final int OTA_CONNECT_FAILED = 2004;
    /** The boot-loader connection dropped. */
    public static final int OTA_CONNECT_LOST = 2005;
    /** The reconnection after the reboot failed. */
    public static final int RECONNECT_FAILED = 2006;
    /** The scan did not find the boot loader. */
    public static final int OTA_DEVICE_NOT_FOUND = 2007;
    /** The device refused a command or a CRC. */
    public static final int DEVICE_REFUSED = 2008;
    /** The device did not answer a command in time. */
    public static final int COMMAND_TIMEOUT = 2009;

    public static String getMessage(int code) {
        switch (code) {
            case FILE_NOT_FOUND: return "Firmware file not found";
            case FILE_ERROR: return "Firmware file is malformed";
            case CONNECT_FAILED: return "Connecting to the device failed";
            case CONNECT_LOST: return "Connection to the device was lost";
            case OTA_CONNECT_FAILED: return "Connecting to the boot loader failed";
            case OTA_CONNECT_LOST: return "Connection to the boot loader was lost";
            case RECONNECT_FAILED: return "Reconnecting after the reboot failed";
            case OTA_DEVICE_NOT_FOUND: return "Boot loader not found";
            case DEVICE_REFUSED: return "The device refused the command";
            case COMMAND_TIMEOUT: return "The device did not answer in time";
            default: return "OTA error " + code;
        }
    }
}
