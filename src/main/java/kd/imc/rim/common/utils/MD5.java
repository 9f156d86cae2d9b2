/*
 * Hashes UTF-8 text with MD5 and returns the digest as lowercase hex.
 */
package kd.imc.rim.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要
 */
public class MD5 {

    /**
     * 文本（UTF-8）的 MD5，32位小写十六进制
     */
    public static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(32);
            for (byte b : digest) {
                // %02x prints a byte unsigned and zero-padded, so the 16 digest bytes always give
                // 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this wrapper is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
