/*
 * Answers system-level total metrics by reading a related stored metric instead, for raw rows and
 * for archived aggregates alike. SYSTEM_METRIC_MAP pairs each total metric code with the code that
 * is actually looked up through RocksDBDaoUtil.getValue. Total bandwidth is then scaled by 1024
 * unless the lookup reported -1. Any metric not in the map passes through with the caller's value
 * unchanged.
 */
package com.huawei.sr.module.database.utils;

import com.huawei.sr.module.database.bean.ArchiveResult;
import com.huawei.sr.module.database.bean.Metric;
import com.huawei.thirdpart.ism.common.bean.PerfStatObjectType;
import com.huawei.thirdpart.ism.report.sdk.model.collect.converge.DataType;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemMetricValueUtils {
    /**
     * Keys and values are the enum values as decimal strings; the anonymous subclass fills the map
     * in its initializer and the wrapper makes it read-only.
     */
    public static final Map<String, String> SYSTEM_METRIC_MAP = Collections.unmodifiableMap(
            new HashMap<String, String>() {
                {
                    put(String.valueOf(PerfStatObjectType.DataTypeEnum.SYSTEM_TOTAL_BANDWIDTH_KBS.getValue()),
                            String.valueOf(PerfStatObjectType.DataTypeEnum.BANDWIDTH.getValue()));
                    put(String.valueOf(PerfStatObjectType.DataTypeEnum.TOTAL_IOPS.getValue()),
                            String.valueOf(PerfStatObjectType.DataTypeEnum.THROUGHPUT.getValue()));
                    put(String.valueOf(PerfStatObjectType.DataTypeEnum.TOTAL_IO_DELAY.getValue()),
                            String.valueOf(PerfStatObjectType.DataTypeEnum.AVERAGEIORESPONSETIMEUS.getValue()));
                }
            });

    /**
     * 处理系统指标值。
     *
     * @param metrics 指标。
     * @param values 数据源。
     * @param metricId 指标ID。
     * @param value 系统指标值。
     * @return systemMetric系统指标值。
     */
    public static String getPointValue(List<Metric> metrics, byte[] values, String metricId, String value) {
        // The incoming value is returned unchanged unless metricId is a mapped total; then the
        // lookup result replaces it, even when that result is "-1".
        if (SYSTEM_METRIC_MAP.containsKey(metricId)) {
            value = RocksDBDaoUtil.getValue(metrics, SYSTEM_METRIC_MAP.get(metricId), values);
            // "-1" marks a missing value and is kept as it is; any other text is multiplied by
            // 1024, so "2.5" becomes "2560.0", and unparsable text becomes "-1".
            if (metricId.equals(String.valueOf(PerfStatObjectType.DataTypeEnum.SYSTEM_TOTAL_BANDWIDTH_KBS.getValue()))
                    && !value.equals(String.valueOf(-1))) {
                try {
                    value = String.valueOf(Double.parseDouble(value) * 1024);
                } catch (NumberFormatException e) {
                    value = String.valueOf(-1);
                }
            }
        }
        return value;
    }

    /**
     * 获取系统指标值。
     *
     * @param metrics 性能指标
     * @param metricId 需要返回的指标id
     * @param value 系统指标值。
     * @param datas 性能指标数值
     * @param dataType 值类型枚举
     * @return systemMetric系统聚合指标值。
     */
    public static BigDecimal getPointValue(List<Metric> metrics, String metricId, BigDecimal value,
            List<ArchiveResult> datas, DataType dataType) {
        // Same mapping as the raw-row version above, but the lookup reads an archived statistic
        // chosen by dataType.
        if (SYSTEM_METRIC_MAP.containsKey(metricId)) {
            value = RocksDBDaoUtil.getValue(metrics, SYSTEM_METRIC_MAP.get(metricId), datas, dataType);
            // compareTo ignores scale, so the -1.00 from getValueFromJson still counts as missing;
            // any other value is scaled, so 3.50 becomes 3584.00.
            if (metricId.equals(String.valueOf(PerfStatObjectType.DataTypeEnum.SYSTEM_TOTAL_BANDWIDTH_KBS.getValue()))
                    && value.compareTo(BigDecimal.valueOf(-1)) != 0) {
                try {
                    value = value.multiply(BigDecimal.valueOf(1024));
                } catch (NumberFormatException e) {
                    value = BigDecimal.valueOf(-1);
                }
            }
        }
        return value;
    }
}
