/*
 * Lists the export frequencies a report task can use, daily, weekly or monthly, and pairs each
 * constant's short code string with its human-readable description through getters and setters.
 */
package com.huawei.sr.module.export.enums;

/**
 * 报告任务的导出频率
 *
 */
public enum ReportTaskFrequency {
    DAY("day", "按日导出"),
    WEEK("week", "按周导出"),
    MONTH("month", "按月导出");

    private String frequecy;
    private String desc;

    private ReportTaskFrequency(String frequecy, String desc) {
        this.frequecy = frequecy;
        this.desc = desc;
    }

    public String getFrequecy() {
        return frequecy;
    }

    public void setFrequecy(String frequecy) {
        this.frequecy = frequecy;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
