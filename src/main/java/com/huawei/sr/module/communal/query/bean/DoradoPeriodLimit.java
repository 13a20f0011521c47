/*
 * Holds one integer limit for each device series and collection period, read through getValue.
 * Within each series the limit rises with the period. All three series share 20000 at 60 seconds.
 * The low, mid and high converged tiers repeat the 5, 10 and 30 second values of the three series
 * in order, and they have no 60 second entry.
 */
package com.huawei.sr.module.communal.query.bean;

/**
 * Dorado 数据采集周期限制
 *
 */
public enum DoradoPeriodLimit {
    // DORADO 3000系列
    DORADO_3000_5S_LIMIT(2000),
    DORADO_3000_10S_LIMIT(4000),
    DORADO_3000_30S_LIMIT(8000),
    DORADO_3000_60S_LIMIT(20000),
    // DORADO 5000, 6000
    DORADO_5000_6000_5S_LIMIT(3000),
    DORADO_5000_6000_10S_LIMIT(6000),
    DORADO_5000_6000_30S_LIMIT(12000),
    DORADO_5000_6000_60S_LIMIT(20000),
    // DORADO 18000
    DORADO_18000_5S_LIMIT(5000),
    DORADO_18000_10S_LIMIT(10000),
    DORADO_18000_30S_LIMIT(15000),
    DORADO_18000_60S_LIMIT(20000),
    // 融合存储 低端、中端、高端 (same tiers as the DORADO series above)
    CONVERGE_LOW_5S_LIMIT(2000),
    CONVERGE_LOW_10S_LIMIT(4000),
    CONVERGE_LOW_30S_LIMIT(8000),
    CONVERGE_MID_5S_LIMIT(3000),
    CONVERGE_MID_10S_LIMIT(6000),
    CONVERGE_MID_30S_LIMIT(12000),
    CONVERGE_HIGH_5S_LIMIT(5000),
    CONVERGE_HIGH_10S_LIMIT(10000),
    CONVERGE_HIGH_30S_LIMIT(15000);

    DoradoPeriodLimit(int value) {
        this.value = value;
    }

    /**
     * Set only by the constructor; nothing in the enum changes it afterwards.
     */
    private int value;

    public int getValue() {
        return value;
    }
}
