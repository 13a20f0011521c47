/*
 * Raises and clears threshold alarms and keeps a record of every raised alarm in the config table.
 * Each record is stored under "SentAlarm_" plus the caller's key, and its value is the Alarm's
 * JSON. Raising sends the alarm to OM and then writes the record. Each resume reads the record
 * back, sends it with type 2 and deletes it, so a resume only works for a key that was raised
 * earlier. The query methods list stored records by key prefix. Two static timestamps, shared by
 * all keys, limit the send and resume info logs to one per hour of alarm time.
 */
package com.huawei.sr.module.warning.utils;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.module.warning.WarningEntry;
import com.huawei.sr.module.warning.service.WarningService;
import com.huawei.sr.utils.AlarmUtils;
import com.huawei.sr.utils.TimeUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.ReflectionUtils;

/**
 * 指标告警属性
 *
 */
public class ThresholdAlarmUtils {
    /**
     * 日志对象
     */
    private static final Logger logger = LoggerFactory.getLogger(ThresholdAlarmUtils.class);

    /**
     * 已经发送
     */
    public static final String SENT_ALARM_PREFIX = "SentAlarm_";

    /**
     * Holds the alarm timestamp, not the wall clock, of the last logged send; starting at 0 lets
     * the first send log.
     */
    private static long lastSendAlarmTime = 0L;

    /**
     * Same role as lastSendAlarmTime, but for resumes in the timestamped sendThresholdResume.
     */
    private static long lastSendResumeTime = 0L;

    /**
     * sendThresholdAlarm
     *
     * @param warningIndicator 阀值告警对象数据
     * @param key              kay
     * @param resName          联邦资源名
     * @param timestamp        timestamp
     * @param value            value
     */
    public static void sendThresholdAlarm(ThresholdIndicator warningIndicator, String key, String resName,
            long timestamp, double value) {
        // During an upgrade nothing is sent and no record is written.
        if (WarningEntry.isUpGrade()) {
            return;
        }
        // For example, level WARN and indicator 68 give "WARN_AVG_CPUUSAGE_THRESHALARM". An
        // unknown indicator gives "WARN_", which matches no field, so the ID is 0 and the method
        // returns. A null indicator throws when the switch unboxes it.
        String alarmKey = warningIndicator.getLevel().name() + "_" + getMetricAlarmName(warningIndicator.getIndicator());
        // 获取OM自定义告警ID
        if (0L == getMetricAlarmIdNum(alarmKey)) {
            return;
        }
        Alarm alarm = new Alarm();
        // The parameter string is comma-separated in this order: resource type, resource name, UTC
        // time, value, limit type, limit value.
        String param = getAlarmParam(warningIndicator, resName, timestamp, value);
        alarm.setAlmParam(param);
        alarm.setAlmID(getMetricAlarmIdNum(alarmKey));
        alarm.setAlmObjType(822L);
        // 每60分钟打印一次日志
        if (timestamp - lastSendAlarmTime > 60 * 60 * 1000L) {
            lastSendAlarmTime = timestamp;
            logger.info("[Threshold Warning]Send an alarm, alarm key {}", key);
        }
        // The record is written after the send and replaces any earlier record under the same key.
        AlarmUtils.sendOMAlarm(alarm);
        saveAlarmData(key, alarm);
    }

    /**
     * sendThresholdResume
     *
     * @param key kay
     */
    public static void sendThresholdResume(String key) {
        // A missing or blank record means nothing was raised for this key, so no resume is sent.
        String result = queryAlarmData(key);
        if (StringUtils.isNotBlank(result)) {
            Alarm alarm = JSON.parseObject(result, Alarm.class);
            sendThresholdResume(key, alarm);
        }
    }

    /**
     * sendThresholdResume
     *
     * @param key   kay
     * @param alarm alarm
     */
    public static void sendThresholdResume(String key, Alarm alarm) {
        alarm.setAlmType(2);
        logger.info("[Threshold Warning] Resume an alarm, alarm key {}", key);
        AlarmUtils.sendOMResumeAlarm(alarm);
        // The record is deleted after the send, so repeating the resume for the same key does
        // nothing.
        deleteAlarmData(key);
    }

    /**
     * 恢复阀值告警
     *
     * @param key       需要恢复的告警Id拼接key
     * @param timestamp 时间戳
     */
    public static void sendThresholdResume(String key, long timestamp) {
        // Behaves like the one-argument resume, except that logging is limited to once per hour of
        // the given timestamp.
        String result = queryAlarmData(key);
        if (StringUtils.isNotBlank(result)) {
            Alarm alarm = JSON.parseObject(result, Alarm.class);
            alarm.setAlmType(2);
            // 每60分钟打印一次日志
            if (timestamp - lastSendResumeTime > 60 * 60 * 1000L) {
                lastSendResumeTime = timestamp;
                logger.info("[Threshold Warning] Resume an alarm, alarm key {}", key);
            }
            AlarmUtils.sendOMResumeAlarm(alarm);
            deleteAlarmData(key);
        }
    }

    /**
     * 查询当前所有的已发告警
     *
     * @return Map数据
     */
    public static Map<String, Alarm> queryAllSentAlarm() {
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        // Returns every stored record whose key starts with the sent-alarm prefix, parsed as
        // Alarm.
        return iQueryData.queryAllLinesByPrefix(iQueryData.getConfigTable(), SENT_ALARM_PREFIX, Alarm.class);
    }

    /**
     * 查询当前已经发送的普遍告警
     *
     * @param key resName_metric
     * @return 查询到的告警列表
     */
    public static Set<String> querySentCommonAlarm(String key) {
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        // Every "All" in the key is removed, matched case-sensitively, before the prefix query.
        // For example, "res_All" becomes the prefix "SentAlarm_res_", which matches all records
        // for that prefix.
        String warningKey = SENT_ALARM_PREFIX + StringUtils.replace(key, "All", "");
        // These are threshold-map keys for specific resources. A record whose key, with the prefix
        // removed, equals one of them is dropped below.
        List<String> exceptionIds = queryAllExceptionThresholdId();
        Map<String, ThresholdIndicator> data = iQueryData.queryAllLinesByPrefix(iQueryData.getConfigTable(),
                warningKey, ThresholdIndicator.class);
        // 去除exception 以及 已经过滤resId
        data.entrySet()
                .removeIf(
                        item -> exceptionIds.contains(StringUtils.replace(item.getKey(), SENT_ALARM_PREFIX, "")));

        // Keys are returned with the prefix removed, so they match the keys that the resume
        // methods take.
        return data.keySet()
                .stream()
                .map(itemKey -> StringUtils.replace(itemKey, SENT_ALARM_PREFIX, ""))
                .collect(Collectors.toSet());
    }

    /**
     * Joins the values with commas; no value is escaped, so a comma inside resName adds an extra
     * field.
     */
    private static String getAlarmParam(ThresholdIndicator warningIndicator, String resName, long timeValue,
            double metricValue) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(warningIndicator.getResType())
                .append(',')
                .append(resName)
                .append(',')
                .append(TimeUtils.formatUTCTimeString(timeValue))
                .append(',')
                .append(metricValue)
                .append(',')
                .append(warningIndicator.getLimitType().getValue())
                .append(',')
                .append(warningIndicator.getLimitValue());
        return stringBuilder.toString();
    }

    /**
     * Returns an empty string for an unlisted metric, which makes the ID lookup in
     * getMetricAlarmIdNum fail and suppresses the alarm.
     */
    private static String getMetricAlarmName(Integer metric) {
        String alarmKey = "";
        switch (metric) {
            case ThresholdAlarmConstant.METRIC_CODE_AVG_CPUUSAGE_THRESHALARM:
                alarmKey = "AVG_CPUUSAGE_THRESHALARM";
                break;
            case ThresholdAlarmConstant.METRIC_CODE_AVG_IORESPTIME_THRESHALARM:
                alarmKey = "AVG_IORESPTIME_THRESHALARM";
                break;
            case ThresholdAlarmConstant.METRIC_CODE_USAGE_THRESHALARM:
                alarmKey = "USAGE_THRESHALARM";
                break;
            case ThresholdAlarmConstant.METRIC_CODE_TIMESINCELASTSYNC_THRESHALARM:
                alarmKey = "TIMESINCELASTSYNC_THRESHALARM";
                break;
            case ThresholdAlarmConstant.METRIC_CODE_DIFF_TIME:
                alarmKey = "DIFF_TIME";
                break;
            default:
                break;
        }
        return alarmKey;
    }

    private static long getMetricAlarmIdNum(String alarmKey) {
        // Looks up a field by exact name. The field is static, so the target passed to getField
        // does not affect the value read.
        Field field = ReflectionUtils.findField(ThresholdAlarmConstant.class, alarmKey);
        // 如果不存在这个指标告警ID 则直接返回
        if (field != null) {
            return (long) ReflectionUtils.getField(field, ThresholdAlarmConstant.class);
        }
        return 0L;
    }

    /**
     * Both the key and the value are stored as UTF-8 bytes, matching what queryAlarmData and
     * deleteAlarmData use.
     */
    private static void saveAlarmData(String id, Alarm alarm) {
        IWriteData iWriteData = AppContext.getBean(IWriteData.class);
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        String warningKey = SENT_ALARM_PREFIX + id;
        iWriteData.writeData(iQueryData.getConfigTable(),
                warningKey.getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(alarm).getBytes(StandardCharsets.UTF_8));
    }

    private static String queryAlarmData(String id) {
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        String warningKey = SENT_ALARM_PREFIX + id;
        byte[] data = iQueryData.queryDataByKey(iQueryData.getConfigTable(),
                warningKey.getBytes(StandardCharsets.UTF_8));
        // Returns null when no record exists; callers treat null and blank the same way.
        return null == data ? null : new String(data, StandardCharsets.UTF_8);
    }

    private static void deleteAlarmData(String id) {
        IWriteData iWriteData = AppContext.getBean(IWriteData.class);
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        String warningKey = SENT_ALARM_PREFIX + id;
        iWriteData.deleteData(iQueryData.getConfigTable(),
                warningKey.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> queryAllExceptionThresholdId() {
        WarningService warningService = AppContext.getBean(WarningService.class);
        // AntPathMatcher splits only on "/", and these keys contain none, so each "*" matches any
        // text, underscores included.
        AntPathMatcher mather = new AntPathMatcher();
        String pattern = formateMatchKey("All");
        String temp = formateMatchKey(null);
        // Keeps keys that fit Warning_*_*_* but not Warning_*_*_All. For example,
        // "Warning_a_b_res9" is kept and "Warning_a_b_All" is excluded.
        return warningService.getThresholdMap()
                .keySet()
                .stream()
                .filter(str -> mather.match(temp, str) && !mather.match(pattern, str))
                .collect(Collectors.toList());
    }

    private static String formateMatchKey(String resId) {
        // Only "All", in any letter case, gives the All pattern; null and any other value give the
        // generic pattern.
        if (StringUtils.equalsIgnoreCase(resId, "All")) {
            return "Warning_*_*_All";
        } else {
            return "Warning_*_*_*";
        }
    }
}
