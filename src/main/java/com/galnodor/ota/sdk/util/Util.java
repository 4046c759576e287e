/*
 * Helpers for hex strings: left-padding with zeros to a width, and reversing the order of
 * two-character pairs.
 */
package com.galnodor.ota.sdk.util;

public class Util {

    public static String strAdd0(String str, int i) {
        int len = str.length();
        StringBuffer sb = new StringBuffer("");
        // If str already has i or more characters, no zeros are added and nothing is cut.
        for (int j = 0; j < i - len; j++) {
            sb.append("0");
        }
        return sb.append(str).toString();
    }

    // 按两个字符一组倒序排列（字节序翻转）
    public static String translateStr(String str) {
        String content = "";
        // An odd last character is dropped. For example, "12345" becomes "3412".
        for (int i = 0; i < str.length() / 2; i++) {
            content = str.substring(i * 2, i * 2 + 2) + content;
        }
        return content;
    }


}
