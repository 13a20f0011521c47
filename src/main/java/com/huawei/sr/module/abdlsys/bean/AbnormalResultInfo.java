/*
 * Describes one abnormal finding for an object: its indicator, start and end times, threshold,
 * abnormal points, alarm and root flags, and a list of RootScore entries.
 */
package com.huawei.sr.module.abdlsys.bean;

import java.util.List;

public class AbnormalResultInfo {
    private String objId;

    private Integer indicator;

    /**
     * The time, indicator and threshold fields are boxed, so any that are not set read back as
     * null, and unboxing them into primitives throws NullPointerException.
     */
    private Long startTime;

    private Long endTime;

    private Double threshold;

    /**
     * Primitive flags default to false; Jackson exposes them through isHasRoot and isAlarm as
     * hasRoot and alarm.
     */
    private boolean hasRoot;

    private boolean isAlarm;

    private List<Integer> abPoints;

    private List<RootScore> root;

    public String getObjId() {
        return objId;
    }

    public void setObjId(String objId) {
        this.objId = objId;
    }

    public Integer getIndicator() {
        return indicator;
    }

    public void setIndicator(Integer indicator) {
        this.indicator = indicator;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public List<Integer> getAbPoints() {
        return abPoints;
    }

    public void setAbPoints(List<Integer> abPoints) {
        this.abPoints = abPoints;
    }

    public Double getThreshold() {
        return threshold;
    }

    public void setThreshold(Double threshold) {
        this.threshold = threshold;
    }

    public boolean isHasRoot() {
        return hasRoot;
    }

    public void setHasRoot(boolean hasRoot) {
        this.hasRoot = hasRoot;
    }

    public boolean isAlarm() {
        return isAlarm;
    }

    public void setAlarm(boolean alarm) {
        isAlarm = alarm;
    }

    public List<RootScore> getRoot() {
        return root;
    }

    /**
     * Keeps the caller's list reference as given.
     */
    public void setRoot(List<RootScore> root) {
        this.root = root;
    }
}
