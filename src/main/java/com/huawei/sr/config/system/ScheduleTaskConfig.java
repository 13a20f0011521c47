/*
 * Binds the keys prefixed schedule-task in the classpath file system/ScheduleTask.properties onto
 * six String fields, one per archive setting, through the setters that Spring's property binding
 * uses; a key missing from the file leaves its field null.
 */
package com.huawei.sr.config.system;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Schedule task related system configs.
 */
@Configuration
@ConfigurationProperties(prefix = "schedule-task")
@PropertySource("classpath:system/ScheduleTask.properties")
public class ScheduleTaskConfig {
    /**
     * Values are kept as raw strings with no parsing or checks here, so a malformed value surfaces
     * only where it is read.
     */
    private String raw2DayArchive;
    private String days2weekArchive;
    private String weeks2MonthArchive;
    private String months2QuarterArchive;
    private String quarters2YearArchive;
    private String months2QuarterArchiveForCap;

    /**
     * Each getter and setter pair follows JavaBean naming, which the binder uses to match a key to
     * its field, so renaming a setter stops that key from binding.
     */
    public String getDays2weekArchive() {
        return days2weekArchive;
    }

    public void setDays2weekArchive(String days2weekArchive) {
        this.days2weekArchive = days2weekArchive;
    }

    public String getWeeks2MonthArchive() {
        return weeks2MonthArchive;
    }

    public void setWeeks2MonthArchive(String weeks2MonthArchive) {
        this.weeks2MonthArchive = weeks2MonthArchive;
    }

    public String getMonths2QuarterArchive() {
        return months2QuarterArchive;
    }

    public void setMonths2QuarterArchive(String months2QuarterArchive) {
        this.months2QuarterArchive = months2QuarterArchive;
    }

    public String getRaw2DayArchive() {
        return raw2DayArchive;
    }

    public void setRaw2DayArchive(String raw2DayArchive) {
        this.raw2DayArchive = raw2DayArchive;
    }

    public String getQuarters2YearArchive() {
        return quarters2YearArchive;
    }

    public void setQuarters2YearArchive(String quarters2YearArchive) {
        this.quarters2YearArchive = quarters2YearArchive;
    }

    public String getMonths2QuarterArchiveForCap() {
        return months2QuarterArchiveForCap;
    }

    public void setMonths2QuarterArchiveForCap(String months2QuarterArchiveForCap) {
        this.months2QuarterArchiveForCap = months2QuarterArchiveForCap;
    }
}
