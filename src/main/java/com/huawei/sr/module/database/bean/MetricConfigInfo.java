/*
 * Mutable bean filled through setters with a resource type, its display name, an optional source
 * metric id and a list of metrics. Getters return the stored values directly.
 */
package com.huawei.sr.module.database.bean;

import java.util.ArrayList;
import java.util.List;

import org.springframework.lang.Nullable;

/**
 * 功能描述：用于接收前端指标信息
 *
 */
public class MetricConfigInfo {
    private String resTypeName;

    private String resType;

    private String sourceMetricId;

    /**
     * Starts as an empty list, so getMetricList returns a non-null list until setMetricList
     * replaces it, possibly with null.
     */
    private List<Metric> metricList = new ArrayList<>();

    public String getResTypeName() {
        return resTypeName;
    }

    public void setResTypeName(String resTypeName) {
        this.resTypeName = resTypeName;
    }

    public String getResType() {
        return resType;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    @Nullable
    public String getSourceMetricId() {
        return sourceMetricId;
    }

    /**
     * Marked Nullable here and on the getter, so readers of sourceMetricId must handle null.
     */
    public void setSourceMetricId(@Nullable String sourceMetricId) {
        this.sourceMetricId = sourceMetricId;
    }

    public List<Metric> getMetricList() {
        return metricList;
    }

    public void setMetricList(List<Metric> metricList) {
        this.metricList = metricList;
    }
}
