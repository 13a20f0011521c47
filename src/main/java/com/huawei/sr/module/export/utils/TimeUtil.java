/*
 * Formats epoch milliseconds as local date-time text in the JVM default zone, e.g. a result ending
 * "UTC+08:00", adding " DST" when daylight time is in effect.
 */
package com.huawei.sr.module.export.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * time util
 *
 */
public final class TimeUtil {
    private static final String YYYY_MM_DD_HH_MM_SS_UTC_Z = "yyyy-MM-dd HH:mm:ss 'UTC'Z";

    /**
     * default private
     */
    private TimeUtil() {
    }

    public static String getDefaultTimeCurrent() {
        return getDefaultTime(System.currentTimeMillis());
    }

    /**
     * get default time
     * @param time time
     * @return default time
     */
    public static String getDefaultTime(long time) {
        TimeZone defaultTimezone = TimeZone.getDefault();
        // "yyyy-MM-dd HH:mm:ss 'UTC'Z"中的Z是时区位置，表现为+0800的形式。这里需要自己加上冒号，得到+08:00的形式
        DateFormat format = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS_UTC_Z);
        format.setTimeZone(defaultTimezone);
        Date gmtTime = new Date(time);

        String str = format.format(gmtTime);
        StringBuilder sb = new StringBuilder(str);
        // Z gives an offset such as +0800. Inserting a colon two characters from the end turns it
        // into +08:00.
        sb.insert(str.length() - 2, ":");

        // Daylight time is tested for the given instant, not for the current time.
        if (defaultTimezone.inDaylightTime(gmtTime)) {
            sb.append(" DST");
        }

        return sb.toString();
    }
}
