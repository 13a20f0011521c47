/*
 * Lists the prediction horizons; getType gives the lowercase word, for example WEEK gives "week".
 */
package com.huawei.sr.module.perf.bean;

/**
 * 预测开始时间前推 类型枚举
 *
 */
public enum PredictTimeType {
    DAY("day"),WEEK("week"),MONTH("month"),YEAR("year");

    String type;

    PredictTimeType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
