/*
 * Lists the four collection periods in seconds and maps any period to the next longer one, with 60
 * seconds as the ceiling.
 */
package com.huawei.sr.module.communal.query.bean;

/**
 * 数据采集周期
 */
public enum DataCollectPeriod {
    PERIOD_5S(5),
    PERIOD_10S(10),
    PERIOD_30S(30),
    PERIOD_60S(60);

    DataCollectPeriod(int value) {
        this.value = value;
    }

    /**
     * 采集周期
     */
    private int value;

    public int getValue() {
        return value;
    }

    /**
     * 根据当前周期，获取下一个周期
     * @param value 当前周期
     * @return 下一个周期
     */
    public DataCollectPeriod getNextCollectPeriod(DataCollectPeriod value) {
        // Only the argument picks the result, not the constant it is called on; PERIOD_60S maps to
        // itself, so repeated calls stop there, and a null argument throws NullPointerException at
        // the switch.
        switch (value) {
            case PERIOD_5S:
                return PERIOD_10S;
            case PERIOD_10S:
                return PERIOD_30S;
            case PERIOD_30S:
                return PERIOD_60S;
            default:
                return PERIOD_60S;
        }
    }
}
