/*
 * Generates identifiers: a random UUID without dashes, short random strings of digits and
 * lowercase letters, and batch numbers. A batch number joins a prefix, a millisecond timestamp and
 * six random characters, so two numbers made in the same millisecond still differ in their random
 * tail.
 */
package kd.imc.rim.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 唯一编号：任务号、批次号、随机串
 */
public class UUID {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";

    /**
     * 32位无分隔符的随机UUID
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * n位随机字符（数字和小写字母）
     */
    public static String getRandom(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            // Each of the n characters is drawn independently from 36 symbols. n of 0 gives an
            // empty string; a negative n already fails at the StringBuilder capacity.
            sb.append(CHARS.charAt(ThreadLocalRandom.current().nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 批次号：前缀 + 时间(毫秒) + 6位随机串，例如 READY20240105103000123abc123
     */
    public static String getBatchNo(String prefix) {
        // A null prefix becomes empty. A new SimpleDateFormat is made on each call because that
        // class is not thread-safe.
        return (prefix == null ? "" : prefix) + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + getRandom(6);
    }

    /**
     * 按税号生成的批次号：税号 + 时间(毫秒) + 6位随机串
     */
    public static String getBatchNoByTaxNo(String taxNo) {
        return getBatchNo(taxNo);
    }
}
