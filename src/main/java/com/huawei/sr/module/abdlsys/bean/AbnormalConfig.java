/*
 * Holds per-resource-type detection settings: whether detection and alarming are on, an indicator
 * code and a limit value, plus four internal fields that are kept out of JSON.
 */
package com.huawei.sr.module.abdlsys.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class AbnormalConfig {
    private String resType;

    /**
     * Jackson names the property after the accessor isDetection, so it appears as detection in
     * JSON; isAlarm likewise appears as alarm.
     */
    private boolean isDetection;

    private boolean isAlarm;

    /**
     * Boxed and may be null, unlike limitValue, which defaults to 0.0.
     */
    private Integer indicator;

    private double limitValue;

    /**
     * This field and the next three are ignored by Jackson in both serialization and
     * deserialization, so they are set only through code.
     */
    @JsonIgnore
    private int unit;

    @JsonIgnore
    private int opsId;

    @JsonIgnore
    private int minIops;

    @JsonIgnore
    private boolean modified;

    public String getResType() {
        return resType;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public boolean isDetection() {
        return isDetection;
    }

    public void setDetection(boolean detection) {
        isDetection = detection;
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setAlarm(boolean alarm) {
        isAlarm = alarm;
    }

    public Integer getIndicator() {
        return indicator;
    }

    public void setIndicator(Integer indicator) {
        this.indicator = indicator;
    }

    public double getLimitValue() {
        return limitValue;
    }

    public void setLimitValue(double limitValue) {
        this.limitValue = limitValue;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getOpsId() {
        return opsId;
    }

    public void setOpsId(int opsId) {
        this.opsId = opsId;
    }

    public int getMinIops() {
        return minIops;
    }

    public void setMinIops(int minIops) {
        this.minIops = minIops;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
