package com.huawei.sr.module.export.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * date formatting utility
 */
public final class DateUtil {
    private DateUtil() {
    }

    /**
     * @param pattern SimpleDateFormat pattern, e.g. "yyyyMMddHHmmss"
     * @param date date
     * @return date in the default time zone
     */
    public static String getDateTime(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
