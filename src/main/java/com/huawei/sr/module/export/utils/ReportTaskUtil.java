/*
 * Computes when a scheduled report task runs next, as epoch milliseconds in the JVM default time
 * zone, and the data window that run covers. caculateNextRuntime clamps runDay, then picks one of
 * four calculators by frequency: daily, weekly, last day of the month, or a set day of the month.
 * Each calculator starts from the later of now and scheduleBegin, applies the task's hour and
 * minute, and writes nextRunTime back onto the task. caculateReportTimeRange then reads that
 * nextRunTime, so it only gives a current window when called after it. The remaining helpers build
 * storage keys for tasks and run logs, cut a path down to its file name, and post mail requests to
 * a loopback HTTP endpoint.
 */
package com.huawei.sr.module.export.utils;

import com.alibaba.fastjson.JSONObject;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.enums.ReportTaskFrequency;
import com.huawei.thirdpart.ism.rest.util.RestTemplateUtils;

import java.io.File;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * report task utility
 */
public class ReportTaskUtil {
    /**
     * Replaces any runDay outside 0..31 in caculateNextRuntime.
     */
    private static final int DEFUALT_RUN_DAY = 1;
    /**
     * getReportTaskRocksDBKey appends the task id directly, e.g. id "42" gives
     * "SCHEDULE_REPORT_TASK_42".
     */
    public static final String SCHEDULE_REPORT_TASK_ROCKSDB_KEY_PREFIX = "SCHEDULE_REPORT_TASK_";
    /**
     * No separator sits between this prefix and the task id: task "7", log "3" gives
     * "TASK_RUNNING_LOG7-3".
     */
    public static final String TASK_RUNNING_LOG_KEY_PREFIX = "TASK_RUNNING_LOG";
    public static final String PERFORMANCE_REPORT = "performance";
    private static final Logger logger = LoggerFactory.getLogger(ReportTaskUtil.class);
    private static final String SEND_EMAIL_URL = "http://127.0.0.1:5555/deviceManager/rest/xxx/send_report_email";

    /**
     * calc next run time
     * @param reportTask report task
     */
    public static void caculateNextRuntime(ReportTask reportTask) {
        // Valid runDay is 0..31, where 0 selects the last-day-of-month path for monthly tasks. An
        // invalid value is overwritten on the task itself, so the caller's object keeps the value
        // 1 afterwards.
        if (reportTask.getRunDay() > 31 || reportTask.getRunDay() < 0) {
            logger.error("[ReportTaskUtil]caculateNextRuntime runday is not valid reportTask:{}",reportTask);
            reportTask.setRunDay(DEFUALT_RUN_DAY);
        }
        // getFrequency() must not be null, because equals is called on it.
        if (reportTask.getFrequency().equals(ReportTaskFrequency.DAY.getFrequecy())) {
            caculateNextRunTimeByDay(reportTask);
        } else if (reportTask.getFrequency().equals(ReportTaskFrequency.WEEK.getFrequecy())) {
            caculateNextRunTimeByWeek(reportTask);
        } else if (reportTask.getFrequency().equals(ReportTaskFrequency.MONTH.getFrequecy())
            && reportTask.getRunDay() == 0) {
            caculateNextRunTimeByMonthLastDay(reportTask);
        } else {
            caculateNextRunTimeByMonthDay(reportTask);
        }

        // 下次运行时间超过设置的终止时间时, 不再运行
        if (0 != reportTask.getScheduleEnd() && reportTask.getNextRunTime() > reportTask.getScheduleEnd()) {
            reportTask.setNextRunTime(0);
        }
    }

    /**
     * the next run time out of range
     * @param reportTask report task
     * @return is out of runtime range, true
     */
    public static boolean isNextRunTimeOutOfRuntimeRange(ReportTask reportTask) {
        // Non-advanced tasks have no end boundary here, so they never count as out of range.
        if (!reportTask.isAdvanced()) {
            return false;
        }
        // True only when an end is set and it already lies before the current wall-clock time.
        return 0 != reportTask.getScheduleEnd() && reportTask.getScheduleEnd() < System.currentTimeMillis();
    }

    /**
     * calc next run time for per day
     * @param reportTask report task info
     */
    public static void caculateNextRunTimeByDay(ReportTask reportTask) {
        // Using the later of now and scheduleBegin keeps a schedule that starts in the future from
        // getting a run time before its start.
        long time = reportTask.getScheduleBegin() < System.currentTimeMillis()
            ? System.currentTimeMillis() : reportTask.getScheduleBegin();
        LocalDateTime currentTime = LocalDateTime
            .ofInstant(Instant.ofEpochMilli(time), TimeZone.getDefault().toZoneId());
        LocalDateTime targetLocalTime = getTargetLocalTime(reportTask, currentTime);
        LocalDateTime nextRunTimeLocalDateTime = null;
        // Example: start 10:30 with runTime 09:00 gives a target of 09:00 today, which is not
        // after the start, so the run moves to 09:00 tomorrow. A start exactly at the target also
        // moves to the next day.
        if (currentTime.isBefore(targetLocalTime)) {
            nextRunTimeLocalDateTime = targetLocalTime;
        } else {
            nextRunTimeLocalDateTime = targetLocalTime.plusDays(1);
        }
        reportTask.setNextRunTime(translocalDateTime2Mills(nextRunTimeLocalDateTime));
    }

    /**
     * calc next run time for week
     * @param reportTask report task
     */
    public static void caculateNextRunTimeByWeek(ReportTask reportTask) {
        long time = reportTask.getScheduleBegin() < System.currentTimeMillis()
            ? System.currentTimeMillis() : reportTask.getScheduleBegin();
        LocalDateTime curLocalTime = LocalDateTime
            .ofInstant(Instant.ofEpochMilli(time), TimeZone.getDefault().toZoneId());
        // runDay is compared with DayOfWeek.getValue(), so here it means 1 = Monday through 7 =
        // Sunday.
        int targetWeekDay = reportTask.getRunDay();
        LocalDateTime targetLocalTime = curLocalTime.withHour(reportTask.getRunTime().getHour())
            .withMinute(reportTask.getRunTime().getMinute()).withSecond(0).withNano(0);
        int curDayOfWeek = targetLocalTime.getDayOfWeek().getValue();
        LocalDateTime nextRunTimeLocalDateTime = null;
        // Example: Wednesday (3) with target Friday (5) adds 2 days. Friday with target Wednesday
        // adds 7 - (5 - 3) = 5 days, to next Wednesday. The same weekday with the hour already
        // passed adds 7 days.
        if (curDayOfWeek < targetWeekDay) {
            nextRunTimeLocalDateTime = targetLocalTime.plusDays(targetWeekDay - curDayOfWeek);
        } else if (curDayOfWeek == targetWeekDay && curLocalTime.isBefore(targetLocalTime)) {
            nextRunTimeLocalDateTime = targetLocalTime;
        } else {
            nextRunTimeLocalDateTime = targetLocalTime.plusDays(7 - (curDayOfWeek - targetWeekDay));
        }
        reportTask.setNextRunTime(translocalDateTime2Mills(nextRunTimeLocalDateTime));
    }

    /**
     * calc next run time for per month, run in last day of per month
     * @param reportTask report task
     */
    public static void caculateNextRunTimeByMonthLastDay(ReportTask reportTask) {
        long time = reportTask.getScheduleBegin() < System.currentTimeMillis()
            ? System.currentTimeMillis() : reportTask.getScheduleBegin();
        LocalDateTime curLocalTime = LocalDateTime
            .ofInstant(Instant.ofEpochMilli(time), TimeZone.getDefault().toZoneId());
        LocalDateTime targetLocalTime = curLocalTime.withHour(reportTask.getRunTime().getHour())
            .withMinute(reportTask.getRunTime().getMinute()).withSecond(0).withNano(0);
        // Leap years are taken as years divisible by 4 when reading February's length. The target
        // is then moved to the last day of the start month.
        boolean isLeapYear = targetLocalTime.getYear() % 4 == 0;
        int monthLength = targetLocalTime.getMonth().length(isLeapYear);
        targetLocalTime = targetLocalTime.withDayOfMonth(monthLength);
        LocalDateTime nextRunTimeLocalDateTime = null;
        if (curLocalTime.isBefore(targetLocalTime)) {
            nextRunTimeLocalDateTime = targetLocalTime;
        } else {
            // plusMonths keeps the day of the month, only lowering it when the next month is
            // shorter, so the date is snapped again. Example in 2023: 28 Feb plus one month gives
            // 28 Mar, and the snap moves it to 31 Mar.
            nextRunTimeLocalDateTime = targetLocalTime.plusMonths(1);
            boolean nextRuntimeLeapYear = nextRunTimeLocalDateTime.getYear() % 4 == 0;
            int nextRuntimemonthLength = nextRunTimeLocalDateTime.getMonth().length(nextRuntimeLeapYear);
            nextRunTimeLocalDateTime = nextRunTimeLocalDateTime.withDayOfMonth(nextRuntimemonthLength);
        }
        reportTask.setNextRunTime(translocalDateTime2Mills(nextRunTimeLocalDateTime));
    }

    /**
     * calc next run time for per month, run in target day of per month
     * @param reportTask report task
     */
    public static void caculateNextRunTimeByMonthDay(ReportTask reportTask) {
        long time = reportTask.getScheduleBegin() < System.currentTimeMillis()
            ? System.currentTimeMillis() : reportTask.getScheduleBegin();
        LocalDateTime curLocalTime = LocalDateTime
            .ofInstant(Instant.ofEpochMilli(time), TimeZone.getDefault().toZoneId());
        // Here runDay is a day of the month, 1..31.
        int targetDay = reportTask.getRunDay();
        LocalDateTime targetLocalTime = curLocalTime.withHour(reportTask.getRunTime().getHour())
            .withMinute(reportTask.getRunTime().getMinute()).withSecond(0).withNano(0);
        boolean isLeapYear = targetLocalTime.getYear() % 4 == 0;
        int monthLength = targetLocalTime.getMonth().length(isLeapYear);
        // A target day beyond this month's length falls back to the last day. Example: runDay 31
        // in April gives 30 April.
        if (monthLength < targetDay) {
            targetLocalTime = targetLocalTime.withDayOfMonth(monthLength);
        } else {
            targetLocalTime = targetLocalTime.withDayOfMonth(targetDay);
        }
        LocalDateTime nextRunTimeLocalDateTime = null;
        if (curLocalTime.isBefore(targetLocalTime)) {
            nextRunTimeLocalDateTime = targetLocalTime;
        } else {
            nextRunTimeLocalDateTime = targetLocalTime.plusMonths(1);
            boolean nextRuntimeLeapYear = nextRunTimeLocalDateTime.getYear() % 4 == 0;
            int nextRuntimemonthLength = nextRunTimeLocalDateTime.getMonth().length(nextRuntimeLeapYear);
            // Only a month that was clamped needs this step. Example: runDay 31 clamped to 30
            // April becomes 30 May, then min(31, 31) gives 31 May. An unclamped day such as 30
            // January relies on plusMonths, which lowers it to February's last day.
            if (monthLength < targetDay) {
                int maxDay = Math.min(nextRuntimemonthLength, targetDay);
                nextRunTimeLocalDateTime = nextRunTimeLocalDateTime.withDayOfMonth(maxDay);
            }
        }
        reportTask.setNextRunTime(translocalDateTime2Mills(nextRunTimeLocalDateTime));
    }

    /**
     * calc milliseconds for target date
     * @param localDateTime localDateTime
     * @return long
     */
    public static long translocalDateTime2Mills(LocalDateTime localDateTime) {
        // The local time is read in the system default zone. A local time inside a daylight-saving
        // gap moves forward, as java.time does. Sub-second precision is dropped, which loses
        // nothing because the calculators zero seconds and nanos.
        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.systemDefault());
        return zonedDateTime.toEpochSecond() * 1000L;
    }

    /**
     * get target local time by specify runtime of task
     * @param reportTask report task
     * @param currentTime currentTime
     * @return time
     */
    private static LocalDateTime getTargetLocalTime(ReportTask reportTask, LocalDateTime currentTime) {
        // Keeps the date of currentTime and replaces only its time of day with runTime's hour and
        // minute.
        int targetHour = reportTask.getRunTime().getHour();
        int targetMinute = reportTask.getRunTime().getMinute();
        currentTime = currentTime.withHour(targetHour).withMinute(targetMinute).withSecond(0).withNano(0);
        return currentTime;
    }

    /**
     * get rocksDB key of one report task
     * @param  id task id
     * @return key
     */
    public static String getReportTaskRocksDBKey(String id) {
        StringBuilder rocksDBkey = new StringBuilder(ReportTaskUtil.SCHEDULE_REPORT_TASK_ROCKSDB_KEY_PREFIX)
            .append(id);
        return rocksDBkey.toString();
    }

    /**
     * 生成RocksDB存储的最后一次任务运行日志的key
     * <TASK_RUNNING_LOG+taskId-logId>
     * @param taskId 任务id
     * @param logId logId
     * @return key
     */
    public static String genReportTaskRunningLogKey(String taskId,String logId){
        return TASK_RUNNING_LOG_KEY_PREFIX+taskId+"-"+logId;
    }


    /**
     * 生成RocksDB存储的最后一次任务运行日志的key
     *  <TASK_RUNNING_LOG+taskId-> 用于指定taskId下所有的运行log的key前缀
     * @param taskId 任务id
     * @return key
     */
    public static String genReportTaskRunningLogPrefixKey(String taskId){
        // The trailing dash stops a prefix scan for task "1" from matching the logs of task "12",
        // because "TASK_RUNNING_LOG1-" is not a prefix of "TASK_RUNNING_LOG12-3".
        return TASK_RUNNING_LOG_KEY_PREFIX+taskId+"-";
    }

    /**
     * The window ends at nextRunTime and reaches back a fixed length: a month counts as 30 days
     * and a year as 365 days. "customer" and unknown segments leave beginTime and endTime
     * unchanged. timeSegment must not be null, since a switch on a null String throws.
     */
    public static ReportTask caculateReportTimeRange(ReportTask reportTask) {
        long currentTime = reportTask.getNextRunTime();
        switch (reportTask.getTimeSegment()) {
            case "one_hour":
                reportTask.setEndTime(currentTime);
                reportTask.setBeginTime(currentTime - 3600000L);
                break;
            case "one_day":
                reportTask.setEndTime(currentTime);
                reportTask.setBeginTime(currentTime - 24 * 3600000L);
                break;
            case "one_week":
                reportTask.setEndTime(currentTime);
                reportTask.setBeginTime(currentTime - 7 * 24 * 3600000L);
                break;
            case "one_month":
                reportTask.setEndTime(currentTime);
                reportTask.setBeginTime(currentTime - 30 * 24 * 3600000L);
                break;
            case "one_year":
                reportTask.setEndTime(currentTime);
                reportTask.setBeginTime(currentTime - 365 * 24 * 3600000L);
                break;
            case "customer":
            default:
                break;
        }
        return reportTask;
    }

    /**
     * Returns the text after the last platform separator, e.g. "/tmp/report.pdf" gives
     * "report.pdf" where the separator is "/". Null, empty or separator-free input is returned
     * unchanged.
     */
    public static String getFileName(String resultFile) {
        if(StringUtils.isNotEmpty(resultFile)){
            int lastIndex = resultFile.lastIndexOf(File.separator);
            if(lastIndex != -1){
                return resultFile.substring(lastIndex+1);
            }
        }
        return resultFile;
    }

    /**
     * Asks the device mail service to send a mail with one attachment.
     *
     * @param emails receivers
     * @param title subject
     * @param content body
     * @param localControllerId controller that holds the attachment
     * @param attachFile path of the attachment
     * @return the raw JSON answer, {"error":{"code":0}} on success; code 1 when the service is not reachable
     */
    public static String sendEmail(List<String> emails, String title, String content, int localControllerId,
        String attachFile) {
        // The request body is built as a JSON object under these upper-case keys and sent as
        // application/json.
        JSONObject params = new JSONObject();
        params.put("RECEIVERS", emails);
        params.put("TITLE", title);
        params.put("CONTENT", content);
        params.put("CONTROLLER_ID", localControllerId);
        params.put("ATTACHMENT", attachFile);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        try {
            // A RuntimeException from the exchange is logged and swallowed, and so is a null body.
            // Both fall through to the code 1 answer below, so the caller gets a JSON string in
            // every case.
            String body = RestTemplateUtils.getDefaultTemplate()
                .exchange(SEND_EMAIL_URL, HttpMethod.POST, new HttpEntity<>(params.toJSONString(), headers), String.class)
                .getBody();
            if (body != null) {
                return body;
            }
        } catch (RuntimeException e) {
            logger.error("send email failed: {}", e.getMessage());
        }
        // Builds the fallback answer {"error":{"code":1}}.
        JSONObject error = new JSONObject();
        error.put("code", 1);
        JSONObject result = new JSONObject();
        result.put("error", error);
        return result.toJSONString();
    }
}
