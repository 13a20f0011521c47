/*
 * Holds the performance statistic strategy as strings under CMO_STATISTIC_* keys. This is the
 * shape fastjson binds from, and serialises back to, the strategy REST resource used by
 * DynamicDataPeriod.
 */
package com.huawei.sr.module.communal.query.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 性能统计策略
 *
 */
public class PerfStatisticStrategy {
    /**
     * The collection period in seconds, as a decimal string. DynamicDataPeriod parses it with
     * Integer.parseInt, so a null or non-numeric value throws NumberFormatException there. It is
     * also overwritten with the new period before the PUT.
     */
    @JSONField(name = "CMO_STATISTIC_INTERVAL")
    private String interval;

    /**
     * This and the remaining fields are sent back exactly as read when only the interval is
     * changed.
     */
    @JSONField(name = "CMO_STATISTIC_ARCHIVE_SWITCH")
    private String archiveSwitch;

    @JSONField(name = "CMO_STATISTIC_AUTO_STOP")
    private String autoStop;

    @JSONField(name = "CMO_STATISTIC_ARCHIVE_TIME")
    private String archiveTime;

    @JSONField(name = "CMO_STATISTIC_MAX_TIME")
    private String maxTime;

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getArchiveSwitch() {
        return archiveSwitch;
    }

    public void setArchiveSwitch(String archiveSwitch) {
        this.archiveSwitch = archiveSwitch;
    }

    public String getAutoStop() {
        return autoStop;
    }

    public void setAutoStop(String autoStop) {
        this.autoStop = autoStop;
    }

    public String getArchiveTime() {
        return archiveTime;
    }

    public void setArchiveTime(String archiveTime) {
        this.archiveTime = archiveTime;
    }

    public String getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(String maxTime) {
        this.maxTime = maxTime;
    }
}
