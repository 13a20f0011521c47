/*
 * Holds the alarm IDs for each severity and metric pair, the metric codes that select them, and a
 * unit-conversion factor and list. ThresholdAlarmUtils finds an alarm ID by field name through
 * reflection. It builds that name as the indicator's level name, an underscore, then the metric
 * alarm name. Renaming a field, or a level name that matches no field prefix, means no alarm is
 * sent for that pair.
 */
package com.huawei.sr.module.warning.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The alarm ID values are not contiguous, so each must be kept exactly as the receiving side
 * expects.
 */
public class ThresholdAlarmConstant {
    /**
     * 自定义告警ID - 警告
     */
    public static final long WARN_AVG_CPUUSAGE_THRESHALARM = 0xF03360001L;

    /**
     * 自定义告警ID - 警告
     */
    public static final long WARN_USAGE_THRESHALARM = 0xF03360002L;

    /**
     * 自定义告警ID - 警告
     */
    public static final long WARN_AVG_IORESPTIME_THRESHALARM = 0xF03360004L;

    /**
     * 自定义告警ID - 警告
     */
    public static final long WARN_TIMESINCELASTSYNC_THRESHALARM = 0xF03360007L;
    /**
     * 自定义告警ID - 重要
     */
    public static final long MAJOR_AVG_CPUUSAGE_THRESHALARM = 0xF0336000FL;

    /**
     * 自定义告警ID - 重要
     */
    public static final long MAJOR_USAGE_THRESHALARM = 0xF03360010L;

    /**
     * 自定义告警ID - 重要
     */
    public static final long MAJOR_AVG_IORESPTIME_THRESHALARM = 0xF03360012L;

    /**
     * 自定义告警ID - 重要
     */
    public static final long MAJOR_TIMESINCELASTSYNC_THRESHALARM = 0xF03360015L;

    /**
     * 自定义告警ID - 紧急
     */
    public static final long CRITICAL_AVG_CPUUSAGE_THRESHALARM = 0xF03360008L;

    /**
     * 自定义告警ID - 紧急
     */
    public static final long CRITICAL_USAGE_THRESHALARM = 0xF03360009L;

    /**
     * 自定义告警ID - 紧急
     */
    public static final long CRITICAL_AVG_IORESPTIME_THRESHALARM = 0xF0336000BL;

    /**
     * 自定义告警ID - 紧急
     */
    public static final long CRITICAL_TIMESINCELASTSYNC_THRESHALARM = 0xF0336000EL;

    /**
     * 自定义告警ID - 警告
     */
    public static final long WARN_DIFF_TIME = 0xF00670002L;

    /**
     * 自定义告警ID - 重要
     */
    public static final long MAJOR_DIFF_TIME = 0xF00670001L;

    /**
     * 自定义告警ID - 紧急
     */
    public static final long CRITICAL_DIFF_TIME = 0xF00670003L;

    /**
     * Metric codes are case labels in ThresholdAlarmUtils.getMetricAlarmName, so they must stay
     * compile-time constants and must be distinct.
     */
    static final int METRIC_CODE_AVG_IORESPTIME_THRESHALARM = 370;

    static final int METRIC_CODE_AVG_CPUUSAGE_THRESHALARM = 68;

    static final int METRIC_CODE_USAGE_THRESHALARM = 18;

    static final int METRIC_CODE_TIMESINCELASTSYNC_THRESHALARM = 99;

    static final int METRIC_CODE_DIFF_TIME = 699;

    /**
     * Factor between microseconds and milliseconds: for example, 2500 us divided by 1000 gives 2.5
     * ms.
     */
    public static final int TIME_US_MS_UNIT_CONVERT = 1000;

    /**
     * 示例 当前需要将时间上报指标 从us转换为ms
     */
    public static final List<Integer> UNIT_CONVERT_BLACK_LIST = Collections.unmodifiableList(new ArrayList<Integer>() {
        {
            // The list holds only the IO response time metric code, and the unmodifiable wrapper
            // stops callers from adding more at runtime.
            add(METRIC_CODE_AVG_IORESPTIME_THRESHALARM);
        }
    });
}
