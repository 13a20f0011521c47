// Replaces the storage array's SDK: time formatting.
package com.huawei.thirdpart.ism.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Time helpers.
 */
public final class TimeUtil {
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtil() {
    }

    /**
     * Local time, "yyyy-MM-dd HH:mm:ss".
     */
    public static String formatDate(long millis) {
        return LOCAL.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    /**
     * UTC time in ISO form, e.g. "2024-01-02T03:04:05Z".
     */
    public static String toUTCString(long millis) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC));
    }
}
