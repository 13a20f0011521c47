/*
 * Holds performance samples handed to prediction: an array of timestamps and a map from string
 * keys to arrays of double values.
 */
package com.huawei.sr.module.perf.bean;

import java.util.Map;

/**
 * 预测时处理的性能数据类
 *
 */
public class PerfDataToPredict {
    private Map<String, double[]> indicatorMap;
    private Long[] timeStamp;

    /**
     * Stores the given array and map references without copying, so later changes made by the
     * caller show through.
     */
    public PerfDataToPredict(Long[] timeStamp, Map<String, double[]> indicatorMap) {
        this.timeStamp = timeStamp;
        this.indicatorMap = indicatorMap;
    }

    public Long[] getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long[] timeStamp) {
        this.timeStamp = timeStamp;
    }

    public Map<String, double[]> getIndicatorMap() {
        return indicatorMap;
    }

    public void setIndicatorMap(Map<String, double[]> indicatorMap) {
        this.indicatorMap = indicatorMap;
    }
}
