/*
 * Immutable carrier for one batch of metric data: a resource type, its metric objects, a list of
 * metric ids, a raw byte array of values and one long timestamp. The constructor takes all five
 * and the getters return them. The lists and the byte array are stored and returned by reference,
 * so later changes by the caller show through.
 */
package com.huawei.sr.module.database.bean;

import java.util.List;

/**
 * DBUtil的Builder对象
 *
 *
 */
public class MetricBuilder {
    private final String resType;

    private final List<Metric> metrics;

    private final List<String> metricList;

    private final byte[] values;

    private final long time;

    /**
     * 构造函数
     *
     * @param resType 资源类型
     * @param metrics 指标
     * @param metricList 指标id集合
     * @param values 指标值
     * @param time 时间
     */
    public MetricBuilder(String resType, List<Metric> metrics, List<String> metricList, byte[] values, long time) {
        this.resType = resType;
        this.metrics = metrics;
        this.metricList = metricList;
        this.values = values;
        this.time = time;
    }

    public String getResType() {
        return resType;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public List<String> getMetricList() {
        return metricList;
    }

    public byte[] getValues() {
        return values;
    }

    public long getTime() {
        return time;
    }
}
