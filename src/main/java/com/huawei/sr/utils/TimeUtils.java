/*
 * Helpers for timestamps of collected performance data, all in milliseconds. The interval
 * constants are used to round a timestamp down to an interval boundary counted from the epoch, and
 * each such rounding goes through getLastTimeRateByTarget. Other methods read the 14-digit time
 * stamped into a PerfData archive name, format a timestamp with its zone offset, and list the days
 * in a range. Two checks compare a point's time with the last merge time and the system clock, and
 * both return true when the clock appears to have been set back.
 */
package com.huawei.sr.utils;

import com.huawei.sr.module.collect.bean.MergeInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds static members only; the private constructor stops instances from being created.
 */
public class TimeUtils {
    /*
     * 半分钟
     */
    public static final long HALF_MINUTE = 30 * 1000L;
    /*
     * 一分钟
     */
    public static final long ONE_MINUTE = 60 * 1000L;

    /**
     *  2分钟
     */
    public static final long TWO_MINUTE = 2 * ONE_MINUTE;
    
    /*
     * 5分钟
     */
    public static final long FIVE_MINUTES = 5 * ONE_MINUTE;
    
    /*
     * 5秒钟
     */
    public static final long FIVE_SECONDS = 5 * 1000L;
    
    /*
     * 30秒钟
     */
    public static final long THIRTY_SECONDS = 30 * 1000L;
    
    /**
     * Ten minutes in milliseconds, 600000.
     */
    public static final long TEN_MINUTES = 10 * ONE_MINUTE;
    /**
     * Ten seconds in milliseconds, 10000.
     */
    public static final long TEN_SECONDS = 10 * 1000L;

    /*
     *两分钟
     */
    public static final long TWO_MINUTES = 2 * ONE_MINUTE;
    /*
     *十五分钟
     */
    public static final long FIFTEEN_MINUTES = 15 * ONE_MINUTE;
    /*
     *半小时
     */
    public static final long THIRTY_MINUTES = 30 * ONE_MINUTE;

    /**
     *一小时
     */
    public static final long HOUR = 60 * ONE_MINUTE;

    /**
     *两小时
     */
    public static final long TWO_HOUR = 120 * ONE_MINUTE;

    /**
     *六小时
     */
    public static final long SIX_HOURS = 360 * ONE_MINUTE;

    /*
     * 一天
     */
    public static final long DAY = 24 * HOUR;

    /*
     * 半小时
     */
    public static final long HALF_HOUR_LENGTH = 30 * ONE_MINUTE;

    /**
     * 一小时
     */
    public static final long HOUR_LENGTH = 60 * ONE_MINUTE;
    /**
     * 四小时
     */
    public static final long FOUR_HOUR_LENTH = 4 * HOUR_LENGTH;

    /**
     * 一天
     */
    public static final long DAY_LENGTH = 24 * HOUR_LENGTH;

    /**
     * 周
     */
    public static final long WEEK_LENGTH = 7 * DAY_LENGTH;

    /**
     * 月
     */
    public static final long MONTH_LENGTH = 30 * DAY_LENGTH;
    /**
     * 季度
     */
    public static final long QUARTER_LENGTH = 3 * MONTH_LENGTH;
    /**
     * 一年
     */
    public static final long YEAR_LENGTH = 365 * DAY_LENGTH;
    
    /**
     * Multiplier from milliseconds to nanoseconds, 1000000, computed in int and widened to long.
     */
    public static final long MILLI_TO_NANO_CONVERT = 1000 * 1000;

    private static final Logger LOGGER = LoggerFactory.getLogger(TimeUtils.class);

    /**
     * 获取上次的时间 hour day
     *
     * @param targetTime  当前时间
     * @param timeRate 时间间隔
     * @return 返回时间
     */
    public static long getLastTimeRateByTarget(long targetTime, long timeRate) {
        // Integer division truncates, so the result is the largest multiple of timeRate not above
        // targetTime: 90000 with 60000 gives 60000. A negative targetTime truncates toward zero,
        // and a timeRate of zero throws ArithmeticException.
        return (targetTime / timeRate) * timeRate;
    }

    /**
     * 获取raw
     *
     * @param targetTime 时间
     * @return 时间
     */
    public static long getRawByTarget(long targetTime) {
        // Epoch multiples of DAY_LENGTH fall on UTC midnight, not local midnight.
        return TimeUtils.getLastTimeRateByTarget(targetTime, DAY_LENGTH);
    }

    public static long getLastWeekByTarget(long targetTime) {
        // The epoch began on a Thursday, so these boundaries fall on Thursday 00:00 UTC.
        return TimeUtils.getLastTimeRateByTarget(targetTime, WEEK_LENGTH);
    }

    public static long getLastMonthByTarget(long targetTime) {
        // MONTH_LENGTH is a fixed 30 days, so this gives 30-day blocks from the epoch rather than
        // calendar months.
        return TimeUtils.getLastTimeRateByTarget(targetTime, MONTH_LENGTH);
    }

    public static long getLastQuarterByTarget(long targetTime) {
        // Blocks of 90 days from the epoch, unrelated to calendar quarters.
        return TimeUtils.getLastTimeRateByTarget(targetTime, QUARTER_LENGTH);
    }

    /**
     * Group 2 holds the 14-digit yyyyMMddHHmmss stamp read by getFileTime, and group 1 lazily
     * takes whatever lies between PerfData and the underscore.
     */
    public static final String TIME_PATTEN = "PerfData(.+?)_([0-9]{14})(DST)?(.tgz)";

    /**
     * 格式化时间
     *
     * @param timestamp 某个时间点的时间戳
     * @return 时间，"yyyy-MM-dd HH:mm:ss UTC±HH:mm"
     */
    public static String formatUTCTimeString(long timestamp) {
        // DateFormatUtils formats in the JVM default time zone.
        String formatTime = DateFormatUtils.format(timestamp, "yyyy-MM-dd HH:mm:ss");
        // The ZZ pattern gives the offset with a colon, for example UTC+08:00.
        String utcZone = "UTC" + DateFormatUtils.format(timestamp, "ZZ");
        return formatTime + " " + utcZone;
    }


    /**
     * 是否可以融合当前点的数据
     * @param currentTime 当前系统时间戳
     * @param lastMergeTime 当前点的融合时间戳
     * @param timeOfPerfData 当前点的原始采集时间戳
     * @return 是否可以融合当前点的数据
     */
    public static boolean isCanMerge(long currentTime, long lastMergeTime, long timeOfPerfData) {
        // 上次融合时间至少要小于文件中时间戳的。融合时间不能大于当前系统时间
        if (lastMergeTime < timeOfPerfData) {
            // A point newer than the last merge is always merged.
            return true;
        }

        // 如果本次融合时间小于上次融合时间，表示发生拨针
        if (currentTime < lastMergeTime) {
            // With lastMergeTime 1000 and timeOfPerfData 900, a currentTime of 800 returns true,
            // while 1200 reaches the false branch.
            return true;
        }

        // 其他情况，不融合
        return false;
    }

    /**
     * 获取文件中的时间
     *
     * @param fileName 文件名
     * @return 文件中时间戳 时间格式 PerfData(.+?)_([0-9]{14})(DST)?(.tgz)
     */
    public static long getFileTime(String fileName) {
        Pattern p = Pattern.compile(TimeUtils.TIME_PATTEN);
        Matcher m = p.matcher(fileName);
        String date = null;
        // When there are several matches, the last one wins; with no match, date stays null and
        // the result is 0.
        while (m.find()) {
            date = m.group(2);
        }
        long result = formatDate2Time(date);
        return result;
    }

    private static long formatDate2Time(String date) {
        if (StringUtils.isEmpty(date)) {
            // Null or empty input gives 0, the same value a parse failure returns.
            return 0;
        }
        long result = 0L;
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe; it
            // parses in the default time zone.
            result = new SimpleDateFormat("yyyyMMddHHmmss").parse(date).getTime();
        } catch (ParseException e) {
            LOGGER.error(e.getMessage());
        }
        return result;
    }

    /**
     * 判断是否使用当前时间点更新数据库
     * @param currentPointTime 当前需要融合的点的时间戳
     * @param curSysTime 当前系统时间戳
     * @return 如果融合点时间戳大于最近融合时间戳 或则 最近融合时间戳大于当前时间，则使用当前时间点更新数据库
     */
    public static boolean useCurTimePoint(long currentPointTime, long curSysTime, MergeInfo mergeInfo) {
        // 当前点时间大于上一个点时间。（在一个原始文件内）
        if (currentPointTime > mergeInfo.getLastMergeTime()) {
            return true;
        }

        // 如果最近融合时间戳大于当前系统时间，表示已经拨针了。
        // 最近融合时间不能大于当前系统时间
        if (mergeInfo.getLastMergeTime() > curSysTime) {
            // This covers a point not newer than the last merge, where the stored merge time is
            // ahead of the system clock.
            return true;
        }

        return false;
    }

    /**
     *
     * @param startTime yyyy-MM-dd
     * @param endTime yyyy-MM-dd
     * @return 指定时间范围内的时间list（yyyy-MM-dd）
     */
    public static List<String> getDays(String startTime, String endTime) {
        // 返回的日期集合
        List<String> days = new ArrayList<String>();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date start = dateFormat.parse(startTime);
            Date end = dateFormat.parse(endTime);

            Calendar tempStart = Calendar.getInstance();
            tempStart.setTime(start);
            Calendar tempEnd = Calendar.getInstance();
            tempEnd.setTime(end);
            // The end is moved one day later so that before() still admits endTime. Equal start
            // and end give one entry, and a start after the end gives an empty list.
            tempEnd.add(Calendar.DATE, +1);     // 日期加1(包含结束)
            while (tempStart.before(tempEnd)) {
                days.add(dateFormat.format(tempStart.getTime()));
                // Adding to DAY_OF_YEAR rolls over month and year boundaries.
                tempStart.add(Calendar.DAY_OF_YEAR, 1);
            }

        } catch (ParseException e) {
            // Both dates are parsed before anything is added, so a failure returns an empty list.
            LOGGER.error("parse days failed, startTime: {}, endTime: {}", startTime, endTime, e);
        }
        return days;
    }

    private TimeUtils() {

    }

    /**
     * 得到按两小时向下取整的时间戳
     * @param time 时间戳
     * @return  按两小时向下取整的时间戳
     */
    public static long getRoundTimeBy2Hour(long time) {
        // Same result as getLastTimeRateByTarget(time, TWO_HOUR): 3.5 hours after the epoch rounds
        // down to 2 hours.
        return (time / (TimeUnit.HOURS.toMillis(2)))
                * TimeUnit.HOURS.toMillis(2);
    }
}
