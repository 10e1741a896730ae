/*
 * Produces the MD5 digest of a string as lowercase hex, two characters for each byte.
 */
package com.obrevia.applauncher.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncriptionUtils {
    private final static char[] hexArray = "0123456789abcdef".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF avoids negative indexes for bytes of 0x80 and above; for example
            // 0xAF gives 175, which splits into 10 and 15 and becomes "af".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String getMD5(String s) {
        String md5 = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset.
            byte[] bytes = digest.digest(s.getBytes());
            md5 = bytesToHex(bytes);
        } catch (NoSuchAlgorithmException e) {
        }
        // Stays empty if MD5 is not available.
        return md5;
    }
}
