/*
 * Mutable bean holding a resource type, two boolean flags, an optional indicator code and a list
 * of metric codes.
 */
package com.huawei.sr.module.abdlsys;

import java.util.List;

public class Abnormal {
    private String resType;

    private boolean topTen;

    private boolean nasType;

    /**
     * Boxed, so an unset indicator reads back as null rather than 0.
     */
    private Integer indicator;

    private List<Integer> metrics;

    public String getResType() {
        return resType;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public boolean isTopTen() {
        return topTen;
    }

    public void setTopTen(boolean topTen) {
        this.topTen = topTen;
    }

    public Integer getIndicator() {
        return indicator;
    }

    public void setIndicator(Integer indicator) {
        this.indicator = indicator;
    }

    public boolean isNasType() {
        return nasType;
    }

    public void setNasType(boolean nasType) {
        this.nasType = nasType;
    }

    public List<Integer> getMetrics() {
        return metrics;
    }

    /**
     * Stores the caller's list reference as given, so later edits to that list show through
     * getMetrics.
     */
    public void setMetrics(List<Integer> metrics) {
        this.metrics = metrics;
    }
}
