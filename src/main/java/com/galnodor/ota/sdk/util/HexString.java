package com.galnodor.ota.sdk.util;

/**
 * Hex text and bytes: two characters per byte, upper case out, either case in.
 */
public class HexString {

    /** "0AFF" gives {0x0A, 0xFF}; an odd trailing character is dropped. */
    public static byte[] parseHexString(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** {0x0A, 0xFF} gives "0AFF". */
    public static String parseStringHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Util.strAdd0(Integer.toHexString(b & 0xFF), 2));
        }
        return sb.toString().toUpperCase();
    }
}
