/*
 * Encrypts or decrypts a hex-encoded block with AES in ECB mode without padding, using a
 * hex-encoded key, and returns the output as a hex string. Each call parses its hex inputs, builds
 * a fresh Cipher, and keeps no state between calls. Any exception is logged and turns into an
 * empty string.
 */
package com.galnodor.ota.sdk.util;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESTool {

    public static String encrypt(String data, String key) {
        String result = "";
        try {
            byte[] bkey = HexString.parseHexString(key);
            byte[] bdata = HexString.parseHexString(data);
            SecretKeySpec secretKey = new SecretKeySpec(bkey, "AES");
            //获取加密器
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            //初始化加密器，加密模式（第一个参数），使用指定的密钥（第二个参数）
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // With NoPadding, the data must be a whole number of 16-byte blocks (32 hex
            // characters). Otherwise doFinal throws and the empty result is kept.
            result = HexString.parseStringHex(cipher.doFinal(bdata));
        } catch (Exception e) {
            Log.e("AESTool", "AES 加解密失败: " + e.getMessage());
        }
        return result;
    }

    /**
     * 解密
     *
     * @param data 十六进制密文
     * @param key  十六进制密钥
     * @return 十六进制明文，失败时返回空字符串
     */
    public static String decrypt(String data, String key) {
        // An empty string here means either an empty result or a caught failure.
        String result = "";
        try {
            byte[] bkey = HexString.parseHexString(key);
            byte[] bdata = HexString.parseHexString(data);
            SecretKeySpec secretKey = new SecretKeySpec(bkey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            //初始化加密器，解密模式（第一个参数），使用指定的密钥（第二个参数）
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            //执行解密操作
            result = HexString.parseStringHex(cipher.doFinal(bdata));
        } catch (Exception e) {
            Log.e("AESTool", "AES 加解密失败: " + e.getMessage());
        }
        return result;
    }
}
