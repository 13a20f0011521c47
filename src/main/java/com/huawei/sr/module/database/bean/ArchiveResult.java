/*
 * Carries the max, min and average of one metric over an archive interval. The no-arg constructor
 * and setters let each JSON array element be bound as a bean.
 */
package com.huawei.sr.module.database.bean;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 一个指标的归档结果，归档表的值是它们的JSON数组
 */
@Getter
@Setter
@NoArgsConstructor
public class ArchiveResult {
    private double maxValue;

    private double minValue;

    private double averageValue;

    /**
     * A single sample: max, min and average all take its value.
     */
    public ArchiveResult(double value) {
        this(value, value, value);
    }

    /**
     * Arguments go in the order max, min, average; for samples 2 and 9 that is (9, 2, 5.5).
     * Nothing here checks that min <= average <= max.
     */
    public ArchiveResult(double maxValue, double minValue, double averageValue) {
        this.maxValue = maxValue;
        this.minValue = minValue;
        this.averageValue = averageValue;
    }
}
