package com.huawei.sr.module.warning.utils;

/**
 * 告警对应的指标码常量类
 *
 */
public class ThresholdAlarmMetricConstant {
    /**
     * 存储设备平均时延 告警对应的指标码
     */
    public static final int METRIC_CODE_AVG_IORESPTIME_THRESHALARM = 370;

    /**
     * 存储设备CPU平均利用率 告警对应的指标码
     */
    public static final int METRIC_CODE_AVG_CPUUSAGE_THRESHALARM = 68;

    /**
     * 存储设备使用容量 告警对应的指标码
     */
    public static final int METRIC_CODE_USAGE_THRESHALARM = 18;

    /**
     * 未执行最新的数据复制的时间间隔 告警对应的指标码
     */
    public static final int METRIC_CODE_TIMESINCELASTSYNC_THRESHALARM = 99;

    /**
     * 当前时间和系统时间差超过阈值 告警对应的指标码
     */
    public static final int METRIC_CODE_DIFF_TIME = 699;

    /**
     * 存储池成员盘使用容量 存储设备容量 告警对应的指标码
     */
    public static final int METRIC_CODE_MEMBERDISK_USAGE_THRESHALARM = 808;

    /**
     * 设备命令-unmap带宽
     */
    public static final int METRIC_CODE_UNMAP_BANDWIDTH = 1154;

    /**
     * 设备命令-fullcopy写带宽
     */
    public static final int METRIC_CODE_FULLCOPY_WRITE_BANDWIDTH = 1166;

    /**
     * 设备命令-odx写带宽
     */
    public static final int METRIC_CODE_ODX_WRITE_BANDWIDTH = 1174;
}
