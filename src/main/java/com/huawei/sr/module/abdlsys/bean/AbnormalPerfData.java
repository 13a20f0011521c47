/*
 * Carries one object's performance series for abnormality detection: object type, indicator code,
 * timestamps, indicator values as strings and a list of abnormal points, on top of the fields
 * inherited from ResourceInfo.
 */
package com.huawei.sr.module.abdlsys.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.ResourceInfo;

import java.util.List;

/**
 * 异常检测需要的性能数据
 */
public class AbnormalPerfData extends ResourceInfo {

    @JsonProperty("object_type")
    private String objectType;

    /**
     * Primitive int, so a JSON body without indicator leaves it at 0; timestamp and indicator keep
     * their Java names as JSON keys.
     */
    private int indicator;

    private List<Long> timestamp;

    /**
     * Values are strings, not numbers, so consumers must parse them before any arithmetic.
     */
    @JsonProperty("indicator_values")
    private List<String> indicatorValues;

    @JsonProperty("ab_points")
    private List<Integer> abPoints;

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public int getIndicator() {
        return indicator;
    }

    public void setIndicator(int indicator) {
        this.indicator = indicator;
    }

    public List<Long> getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(List<Long> timestamp) {
        this.timestamp = timestamp;
    }

    public List<String> getIndicatorValues() {
        return indicatorValues;
    }

    public void setIndicatorValues(List<String> indicatorValues) {
        this.indicatorValues = indicatorValues;
    }

    public List<Integer> getAbPoints() {
        return abPoints;
    }

    public void setAbPoints(List<Integer> abPoints) {
        this.abPoints = abPoints;
    }
}
