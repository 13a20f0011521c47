package com.huawei.sr.module.abdlsys;

import lombok.Getter;

/**
 * Points of one indicator of one object, as written into the anomaly-detection input.
 */
@Getter
public class BaseDataInfo {
    private final double[] indicatorValues;

    private final Long[] timestamp;

    public BaseDataInfo(double[] indicatorValues, Long[] timestamp) {
        this.indicatorValues = indicatorValues;
        this.timestamp = timestamp;
    }
}
