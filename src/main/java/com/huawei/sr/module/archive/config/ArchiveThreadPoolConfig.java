/*
 * Supplies pool sizing numbers for the archive stages as a Spring configuration bean. Each of five
 * pools (raw-to-day, day-to-week, week-to-month, month-to-quarter and escape) has a core size, a
 * max size and a wait-queue length, and one keep-alive value in seconds sits beside them. Values
 * come from the properties file named below under the rocks.dboption prefix, and each field keeps
 * its initialiser as the default when no key overrides it.
 */
package com.huawei.sr.module.archive.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Spring Boot binds each key under rocks.dboption to the field of matching name through its
 * setter, so renaming a field or dropping a setter stops that key from being applied and leaves
 * the default in place.
 */
@Configuration
@ConfigurationProperties(prefix = "rocks.dboption")
@PropertySource("classpath:system/Archive/ThreadPool.properties")
public class ArchiveThreadPoolConfig {

    /**
     * 原始表日表线程池参数配置
     */
    private int raw2dayCoreSize = 5;
    /**
     * Max size for the raw-to-day pool; keep it at or above raw2dayCoreSize, since these setters
     * accept any int and do no cross-check.
     */
    private int raw2dayMaxSize = 10;
    /**
     * Wait-queue length for the raw-to-day pool, default 3000 entries.
     */
    private int raw2dayWaitQueue = 3000;

    /**
     * 日表周表线程池参数配置
     */
    private int days2weekCoreSize = 5;
    private int days2weekMaxSize = 10;
    private int days2weekWaitQueue = 3000;

    /**
     * 周表月表线程池参数配置
     */
    private int weeks2MonthCoreSize = 2;
    /**
     * The week-to-month defaults (2 core, 5 max, 2000 queued) are smaller than those of the raw
     * and day stages (5, 10, 3000).
     */
    private int weeks2MonthMaxSize = 5;
    private int weeks2MonthWaitQueue = 2000;

    /**
     * 月表季表线程池参数配置
     */
    private int months2QuarterCoreSize = 1;
    /**
     * Month-to-quarter starts with a single core thread, can grow to 5, and allows up to 1000
     * waiting entries; the escape pool below uses the same three numbers.
     */
    private int months2QuarterMaxSize = 5;
    private int months2QuarterWaitQueue = 1000;

    /**
     * escape线程池参数配置
     */
    private int escapeCoreSize = 1;
    private int escapeMaxSize = 5;
    private int escapeWaitQueue = 1000;

    /**
     * 线程池存活时间，单位：秒
     */
    private int liveSecond = 5;

    public int getRaw2dayCoreSize() {

        return raw2dayCoreSize;
    }

    public void setRaw2dayCoreSize(int raw2dayCoreSize) {

        this.raw2dayCoreSize = raw2dayCoreSize;
    }

    public int getRaw2dayMaxSize() {

        return raw2dayMaxSize;
    }

    public void setRaw2dayMaxSize(int raw2dayMaxSize) {

        this.raw2dayMaxSize = raw2dayMaxSize;
    }

    public int getRaw2dayWaitQueue() {

        return raw2dayWaitQueue;
    }

    public void setRaw2dayWaitQueue(int raw2dayWaitQueue) {

        this.raw2dayWaitQueue = raw2dayWaitQueue;
    }

    public int getDays2weekCoreSize() {

        return days2weekCoreSize;
    }

    public void setDays2weekCoreSize(int days2weekCoreSize) {

        this.days2weekCoreSize = days2weekCoreSize;
    }

    public int getDays2weekMaxSize() {

        return days2weekMaxSize;
    }

    public void setDays2weekMaxSize(int days2weekMaxSize) {

        this.days2weekMaxSize = days2weekMaxSize;
    }

    public int getDays2weekWaitQueue() {

        return days2weekWaitQueue;
    }

    public void setDays2weekWaitQueue(int days2weekWaitQueue) {

        this.days2weekWaitQueue = days2weekWaitQueue;
    }

    public int getWeeks2MonthCoreSize() {

        return weeks2MonthCoreSize;
    }

    public void setWeeks2MonthCoreSize(int weeks2MonthCoreSize) {

        this.weeks2MonthCoreSize = weeks2MonthCoreSize;
    }

    public int getWeeks2MonthMaxSize() {

        return weeks2MonthMaxSize;
    }

    public void setWeeks2MonthMaxSize(int weeks2MonthMaxSize) {

        this.weeks2MonthMaxSize = weeks2MonthMaxSize;
    }

    public int getWeeks2MonthWaitQueue() {

        return weeks2MonthWaitQueue;
    }

    public void setWeeks2MonthWaitQueue(int weeks2MonthWaitQueue) {

        this.weeks2MonthWaitQueue = weeks2MonthWaitQueue;
    }

    public int getMonths2QuarterCoreSize() {

        return months2QuarterCoreSize;
    }

    public void setMonths2QuarterCoreSize(int months2QuarterCoreSize) {

        this.months2QuarterCoreSize = months2QuarterCoreSize;
    }

    public int getMonths2QuarterMaxSize() {

        return months2QuarterMaxSize;
    }

    public void setMonths2QuarterMaxSize(int months2QuarterMaxSize) {

        this.months2QuarterMaxSize = months2QuarterMaxSize;
    }

    public int getMonths2QuarterWaitQueue() {

        return months2QuarterWaitQueue;
    }

    public void setMonths2QuarterWaitQueue(int months2QuarterWaitQueue) {

        this.months2QuarterWaitQueue = months2QuarterWaitQueue;
    }

    public int getEscapeCoreSize() {

        return escapeCoreSize;
    }

    public void setEscapeCoreSize(int escapeCoreSize) {

        this.escapeCoreSize = escapeCoreSize;
    }

    public int getEscapeMaxSize() {

        return escapeMaxSize;
    }

    public void setEscapeMaxSize(int escapeMaxSize) {

        this.escapeMaxSize = escapeMaxSize;
    }

    public int getEscapeWaitQueue() {

        return escapeWaitQueue;
    }

    public void setEscapeWaitQueue(int escapeWaitQueue) {

        this.escapeWaitQueue = escapeWaitQueue;
    }

    public int getLiveSecond() {

        return liveSecond;
    }

    /**
     * There is one liveSecond beside all the per-stage sizes, and its value is a count of seconds,
     * not milliseconds.
     */
    public void setLiveSecond(int liveSecond) {

        this.liveSecond = liveSecond;
    }
}
