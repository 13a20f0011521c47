/*
 * Builds five stage pools and a history pool as Spring task executors, plus an escape pool as a
 * plain ThreadPoolExecutor, and hands the task executors out through getters. Every task executor
 * gets an ArchiveAbortPolicy, so a task it rejects is logged and resubmitted to the escape pool
 * instead of failing the caller. The escape pool uses DiscardPolicy, so a task it cannot take is
 * dropped with no exception and no log line. All fields stay null until initPool runs, so the
 * getters are only meaningful after startup.
 */
package com.huawei.sr.module.archive.threadpool;

import com.huawei.framework.annotation.Module;
import com.huawei.sr.module.archive.config.ArchiveThreadPoolConfig;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Description: 归档需要使用的线程池
 *
 */
@Module("archive")
public class ArchiveThreadPool {
    private ThreadPoolTaskExecutor raw2DayPool;

    private ThreadPoolTaskExecutor day2WeekPool;

    private ThreadPoolTaskExecutor weeks2MonthPool;

    private ThreadPoolTaskExecutor months2QuarterPool;

    private ThreadPoolTaskExecutor quarter2YearPool;

    private ThreadPoolTaskExecutor hisArchivePool;

    /**
     * Overflow target shared by all six task executors; nothing forwards its own rejections
     * anywhere, so it is the last stop for a rejected task.
     */
    private ThreadPoolExecutor escapePool;

    @Autowired
    private ArchiveThreadPoolConfig config;

    /**
     * 初始化线程池，逃生线程池防止线程池满了之后任务丢失
     *
     */
    @PostConstruct
    private void initPool() {
        // Stage pools are built first, and escapePool is assigned only at the end of this method.
        // No task may be submitted before initPool returns, or a rejection would reach a null
        // escapePool.
        initRealArchivePool();
        this.hisArchivePool = new ThreadPoolTaskExecutor();
        this.hisArchivePool.setThreadNamePrefix("ArchiveHis_");
        // The history pool reuses the raw-to-day core, max and queue settings rather than having
        // its own.
        this.hisArchivePool.setCorePoolSize(this.config.getRaw2dayCoreSize());
        this.hisArchivePool.setMaxPoolSize(this.config.getRaw2dayMaxSize());
        this.hisArchivePool.setKeepAliveSeconds(this.config.getLiveSecond());
        this.hisArchivePool.setQueueCapacity(this.config.getRaw2dayWaitQueue());
        this.hisArchivePool.setRejectedExecutionHandler(new ArchiveAbortPolicy());
        this.hisArchivePool.initialize();
        // Keep-alive uses the same liveSecond value, read as seconds; the bounded
        // ArrayBlockingQueue needs a positive escapeWaitQueue or its constructor throws
        // IllegalArgumentException.
        this.escapePool = new ThreadPoolExecutor(this.config.getEscapeCoreSize(), this.config.getEscapeMaxSize(),
            this.config.getLiveSecond(), TimeUnit.SECONDS, new ArrayBlockingQueue<>(this.config.getEscapeWaitQueue()),
            new ThreadPoolExecutor.DiscardPolicy());
    }

    private void initRealArchivePool() {
        this.raw2DayPool = new ThreadPoolTaskExecutor();
        this.raw2DayPool.setThreadNamePrefix("ArchiveRaws2Day_");
        this.raw2DayPool.setCorePoolSize(this.config.getRaw2dayCoreSize());
        this.raw2DayPool.setMaxPoolSize(this.config.getRaw2dayMaxSize());
        this.raw2DayPool.setKeepAliveSeconds(this.config.getLiveSecond());
        this.raw2DayPool.setQueueCapacity(this.config.getRaw2dayWaitQueue());
        this.raw2DayPool.setRejectedExecutionHandler(new ArchiveAbortPolicy());
        this.raw2DayPool.initialize();
        this.day2WeekPool = new ThreadPoolTaskExecutor();
        this.day2WeekPool.setThreadNamePrefix("ArchiveDays2Week_");
        this.day2WeekPool.setCorePoolSize(this.config.getDays2weekCoreSize());
        this.day2WeekPool.setMaxPoolSize(this.config.getDays2weekMaxSize());
        this.day2WeekPool.setKeepAliveSeconds(this.config.getLiveSecond());
        this.day2WeekPool.setQueueCapacity(this.config.getDays2weekWaitQueue());
        this.day2WeekPool.setRejectedExecutionHandler(new ArchiveAbortPolicy());
        this.day2WeekPool.initialize();
        this.weeks2MonthPool = new ThreadPoolTaskExecutor();
        this.weeks2MonthPool.setThreadNamePrefix("ArchiveWeeks2Month_");
        this.weeks2MonthPool.setCorePoolSize(this.config.getWeeks2MonthCoreSize());
        this.weeks2MonthPool.setMaxPoolSize(this.config.getWeeks2MonthMaxSize());
        this.weeks2MonthPool.setKeepAliveSeconds(this.config.getLiveSecond());
        this.weeks2MonthPool.setQueueCapacity(this.config.getWeeks2MonthWaitQueue());
        this.weeks2MonthPool.setRejectedExecutionHandler(new ArchiveAbortPolicy());
        this.weeks2MonthPool.initialize();
        this.months2QuarterPool = new ThreadPoolTaskExecutor();
        this.months2QuarterPool.setThreadNamePrefix("ArchiveMonth2Quarter_");
        this.months2QuarterPool.setCorePoolSize(this.config.getMonths2QuarterCoreSize());
        this.months2QuarterPool.setMaxPoolSize(this.config.getMonths2QuarterMaxSize());
        this.months2QuarterPool.setKeepAliveSeconds(this.config.getLiveSecond());
        this.months2QuarterPool.setQueueCapacity(this.config.getMonths2QuarterWaitQueue());
        this.months2QuarterPool.setRejectedExecutionHandler(new ArchiveAbortPolicy());
        this.months2QuarterPool.initialize();
        this.quarter2YearPool = new ThreadPoolTaskExecutor();
        this.quarter2YearPool.setThreadNamePrefix("ArchiveQuarter2Year_");
        // The quarter-to-year pool takes its core and max sizes from the months-to-quarter
        // settings and its queue capacity from the weeks-to-month setting.
        this.quarter2YearPool.setCorePoolSize(this.config.getMonths2QuarterCoreSize());
        this.quarter2YearPool.setMaxPoolSize(this.config.getMonths2QuarterMaxSize());
        this.quarter2YearPool.setKeepAliveSeconds(this.config.getLiveSecond());
        this.quarter2YearPool.setQueueCapacity(this.config.getWeeks2MonthWaitQueue());
        this.quarter2YearPool.setRejectedExecutionHandler(new ArchiveAbortPolicy());
        this.quarter2YearPool.initialize();
    }

    /**
     * The logger is named after the inner policy class, so rejection warnings appear under that
     * logger name.
     */
    private static final Logger logger = LoggerFactory.getLogger(ArchiveAbortPolicy.class);

    /**
     * 当不使用该线程对任务进行处理时，交给备用线程池继续执行
     *
     */
    class ArchiveAbortPolicy implements RejectedExecutionHandler {
        /**
         * This is an inner, non-static class, so it reads the enclosing instance's escapePool at
         * rejection time; the rejecting executor argument is not used.
         */
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            logger.warn("There is one thread join to escape thread pool");
            // If escapePool is itself full, its DiscardPolicy drops the runnable silently, so the
            // task is lost after only this warning.
            escapePool.execute(runnable);
        }
    }

    public ThreadPoolTaskExecutor getRaw2DayPool() {
        return this.raw2DayPool;
    }

    public ThreadPoolTaskExecutor getDay2WeekPool() {
        return this.day2WeekPool;
    }

    public ThreadPoolTaskExecutor getWeeks2MonthPool() {
        return this.weeks2MonthPool;
    }

    public ThreadPoolTaskExecutor getMonths2QuarterPool() {
        return this.months2QuarterPool;
    }

    public ThreadPoolTaskExecutor getQuarter2YearPool() {
        return this.quarter2YearPool;
    }

    public ThreadPoolTaskExecutor getHisArchivePool() {
        return this.hisArchivePool;
    }
}
