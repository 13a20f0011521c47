/*
 * Bean for one series sample. The three-argument constructor chains to the two-argument one, then
 * sets the maximum.
 */
package com.huawei.sr.module.database.bean;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 时序点：时间、值(归档表为平均值)及归档表中的最大值
 */
@Getter
@Setter
@NoArgsConstructor
public class Point {
    private long time;

    private String value;

    /**
     * Stays null when the two-argument constructor is used.
     */
    private String maxValue;

    public Point(long time, String value) {
        this.time = time;
        this.value = value;
    }

    public Point(long time, String value, String maxValue) {
        this(time, value);
        this.maxValue = maxValue;
    }
}
