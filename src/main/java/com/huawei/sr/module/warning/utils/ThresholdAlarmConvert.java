/*
 * Builds alarm names, alarm ids and comma-separated alarm parameter strings from threshold
 * indicators and sampled values. An indicator listed in METRIC_MAP_ALARM gets its own alarm name
 * and a six-field parameter string. Any other indicator shares COMMON_ALARM_THRESHALARM and gets
 * an eight-field string that adds the unit code and the indicator id. Unit codes come from the
 * static map filled by loadAlarmUnits, so they have to be loaded before parameters are built, or
 * every indicator falls back to unit 0.
 */
package com.huawei.sr.module.warning.utils;

import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.utils.TimeUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.util.ReflectionUtils;

/**
 * 阈值告警信息转换
 *
 */
public class ThresholdAlarmConvert {
    /**
     * This unit code is reported for any indicator with no registered unit.
     */
    public static final Integer METRIC_VALUE_UNIT_NULL = 0;

    private static final String COMMON_ALARM_THRESHALARM = "COMMON_ALARM_THRESHALARM";

    /**
     * 指标和告警的映射
     */
    private static final Map<Integer, String> METRIC_MAP_ALARM = Collections
            .unmodifiableMap(new HashMap<Integer, String>() {
                {
                    // Keys are indicator ids and values are the alarm names returned by
                    // getAlarmName. Membership in this map also decides which parameter format
                    // getAlarmParam uses.
                    put(ThresholdAlarmMetricConstant.METRIC_CODE_AVG_IORESPTIME_THRESHALARM,
                            "AVG_IORESPTIME_THRESHALARM");
                    put(ThresholdAlarmMetricConstant.METRIC_CODE_AVG_CPUUSAGE_THRESHALARM, "AVG_CPUUSAGE_THRESHALARM");
                    put(ThresholdAlarmMetricConstant.METRIC_CODE_USAGE_THRESHALARM, "USAGE_THRESHALARM");
                    put(ThresholdAlarmMetricConstant.METRIC_CODE_TIMESINCELASTSYNC_THRESHALARM,
                            "TIMESINCELASTSYNC_THRESHALARM");
                    put(ThresholdAlarmMetricConstant.METRIC_CODE_DIFF_TIME, "DIFF_TIME");

                    put(ThresholdAlarmMetricConstant.METRIC_CODE_MEMBERDISK_USAGE_THRESHALARM,
                            "MEMBERDISK_USAGE_THRESHALARM");
                    // 汇聚指标告警
                    put(ThresholdAlarmMetricConstant.METRIC_CODE_UNMAP_BANDWIDTH, "UNMAP_COMMAND_THRESHALARM");
                    put(ThresholdAlarmMetricConstant.METRIC_CODE_FULLCOPY_WRITE_BANDWIDTH,
                            "FULLCOPY_COMMAND_THRESHALARM");
                    put(ThresholdAlarmMetricConstant.METRIC_CODE_ODX_WRITE_BANDWIDTH, "ODX_COMMAND_THRESHALARM");
                }
            });

    /**
     * 指标单位的映射，如果某指标没有单位就不需要扔到该map中
     */
    private static Map<Integer, Integer> metricValueUnitMap = new ConcurrentHashMap<>();

    /**
     * 装载告警码单位映射表
     *
     * @param unitsMap 告警的各个单位码
     */
    public static void loadAlarmUnits(Map<Integer, Integer> unitsMap) {
        // Merges into the existing map: it never clears old entries, and a later call overwrites
        // the same keys. A null key or value throws NullPointerException.
        metricValueUnitMap.putAll(unitsMap);
    }

    /**
     * 获取告警参数
     *
     * @param indicator 阈值指标
     * @param resName   指标对象的名称
     * @param timestamp 时间戳
     * @param value     指标值
     * @return String 告警参数
     */
    public static String getAlarmParam(ThresholdIndicator indicator, String resName, long timestamp, double value) {
        // For example, indicator 68 is in the map and takes the six-field form, while an indicator
        // such as 5 that is not listed takes the eight-field form.
        return isMetricAlarm(indicator.getIndicator())
                ?
                getMetricAlarmParam(indicator, resName, timestamp, value)
                :
                getResTypeAlarmParam(indicator, resName, timestamp, value);
    }

    /**
     * 获取告警名称
     *
     * @param indicator 阈值指标
     * @return String 告警名称
     */
    public static String getAlarmName(Integer indicator) {
        // For example, 370 gives "AVG_IORESPTIME_THRESHALARM", and any unlisted indicator gives
        // "COMMON_ALARM_THRESHALARM".
        return isMetricAlarm(indicator) ? getMetricAlarmName(indicator) : COMMON_ALARM_THRESHALARM;
    }

    /**
     * 获取告警ID
     *
     * @param alarmKey 告警常量名
     * @return long 告警ID
     */
    public static long getAlarmIdNum(String alarmKey) {
        // Looks up a field on ThresholdAlarmConstant by its exact name. The class object is passed
        // as the target, which only works for a static field, and that field must hold a non-null
        // Long or the cast or unboxing throws.
        Field field = ReflectionUtils.findField(ThresholdAlarmConstant.class, alarmKey);
        if (field != null) {
            return (Long) ReflectionUtils.getField(field, ThresholdAlarmConstant.class);
        }
        // An unknown field name yields 0 instead of an error.
        return 0;
    }

    /**
     * 获取告警指标对应的单位码
     *
     * @param indicator 指标id
     * @return Integer 告警指标对应的单位码
     */
    public static Integer getMetricValueUnit(Integer indicator) {
        // The lookup is done on a ConcurrentHashMap, so a null indicator throws
        // NullPointerException instead of returning the default.
        return metricValueUnitMap.getOrDefault(indicator, METRIC_VALUE_UNIT_NULL);
    }

    /**
     * 获取指标告警参数
     *
     * @param indicator 阈值指标
     * @param resId     指标对象的标识
     * @param timestamp 时间戳
     * @param value     指标值
     * @return String 指标告警参数
     */
    private static String getMetricAlarmParam(ThresholdIndicator indicator, String resId, long timestamp, double value) {
        StringBuilder alarmParam = new StringBuilder();
        // Produces resType,resId,UTC time,value,limit type value,limit value; a double value of 85
        // is written as "85.0".
        alarmParam.append(indicator.getResType())
                .append(',')
                .append(resId)
                .append(',')
                .append(TimeUtils.formatUTCTimeString(timestamp))
                .append(',')
                .append(value)
                .append(',')
                .append(indicator.getLimitType().getValue())
                .append(',')
                .append(indicator.getLimitValue());
        return alarmParam.toString();
    }

    /**
     * 获取对象类型告警参数
     *
     * @param indicator 阈值指标
     * @param resId     指标对象的标识
     * @param timestamp 时间戳
     * @param value     指标值
     * @return String 对象类型告警参数
     */
    private static String getResTypeAlarmParam(ThresholdIndicator indicator, String resId, long timestamp,
            double value) {
        StringBuilder alarmParam = new StringBuilder();
        // Same fields as the metric form plus the unit code and the indicator id; for example,
        // indicator 5 with no loaded unit ends with ",0,5".
        alarmParam.append(indicator.getResType())
                .append(',')
                .append(resId)
                .append(',')
                .append(TimeUtils.formatUTCTimeString(timestamp))
                .append(',')
                .append(value)
                .append(',')
                .append(indicator.getLimitType().getValue())
                .append(',')
                .append(indicator.getLimitValue())
                .append(',')
                .append(getMetricValueUnit(indicator.getIndicator()))
                .append(',')
                .append(indicator.getIndicator());
        return alarmParam.toString();
    }

    /**
     * 通过指标id判断告警是否对应一个指标
     *
     * @param indicator 阈值指标
     * @return 对应一个指标则返回true
     */
    private static boolean isMetricAlarm(Integer indicator) {
        return METRIC_MAP_ALARM.containsKey(indicator);
    }

    /**
     * 获取指标告警名称
     *
     * @param indicator 阈值指标
     * @return 指标告警名称
     */
    private static String getMetricAlarmName(Integer indicator) {
        // The empty default is only returned when this method is called directly, because
        // getAlarmName checks membership first.
        return METRIC_MAP_ALARM.getOrDefault(indicator, "");
    }
}
