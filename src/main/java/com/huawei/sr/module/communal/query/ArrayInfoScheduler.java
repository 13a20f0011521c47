/*
 * Schedules five periodic array tasks on the shared SR-SchedulePool scheduler when the bean is
 * created and keeps their futures in two lists. The two cron jobs, collection period adjustment
 * and performance file copy, go into timeAffectList. The three pool, file system and PMS IO checks
 * go into list. A TimeChangeEvent whose source equals "time" cancels and reschedules only the cron
 * jobs, so their next run times are computed again from the changed clock, while the interval
 * checks keep running. On shutdown every future is cancelled with interruption.
 */
package com.huawei.sr.module.communal.query;

import com.huawei.sr.event.TimeChangeEvent;
import com.huawei.sr.module.communal.query.task.DynamicDataPeriod;
import com.huawei.sr.module.communal.query.task.PerformanceFileCopyPeriod;
import com.huawei.sr.module.communal.query.task.PmsLunMonitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * 定时收集阵列信息的定时器管理类
 *
 */
@Component
public class ArrayInfoScheduler implements ApplicationListener<TimeChangeEvent> {
    @Qualifier("SR-SchedulePool")
    @Autowired
    private ThreadPoolTaskScheduler pool;

    @Autowired
    private DynamicDataPeriod dataPeriod;

    @Autowired
    private PerformanceFileCopyPeriod fileCopyPeriod;

    @Autowired
    private PmsLunMonitor pmsLunMonitor;

    private static final Logger logger = LoggerFactory.getLogger(ArrayInfoScheduler.class);

    /**
     * Interval tasks: the pool check runs at a fixed rate every 60 seconds from 60 seconds after
     * start, the file system check runs 10 seconds after each run ends from 120 seconds after
     * start, and the PMS IO check runs with a 10-second fixed delay and no start time given.
     */
    private List<ScheduledFuture<?>> list = new ArrayList<>();

    /**
     * Only cron-triggered futures, the ones that must be recreated when the system time changes.
     */
    private List<ScheduledFuture<?>> timeAffectList = new ArrayList<>();

    /**
     * 启动具体的信息收集任务
     */
    @PostConstruct
    public void initScheduleQueryTask() {
        // 每15分钟的第0秒执行采集周期调整任务
        timeAffectList.add(pool.schedule(dataPeriod::adjustDataPeriod, new CronTrigger("0 0/15 * * * ?")));

        // 从第2分钟起每5分钟执行性能文件拷贝任务
        timeAffectList.add(pool.schedule(fileCopyPeriod::downloadPerformanceFile, new CronTrigger("0 2/5 * * * ?")));

        // 定期检查存储池是否可用，间隔60秒
        list.add(pool.scheduleAtFixedRate(pmsLunMonitor::checkPoolStatus,
                new Date(System.currentTimeMillis() + 60_000L), 60_000L));

        // 定期检查文件系统状态，延迟120秒启动，间隔10秒
        list.add(pool.scheduleWithFixedDelay(pmsLunMonitor::fileSystemStatusCheck,
                new Date(System.currentTimeMillis() + 120_000L),10_000L));

        // 定期检查PMS IO，间隔10秒
        list.add(pool.scheduleWithFixedDelay(pmsLunMonitor::pmsIOCheck, 10_000L));
    }

    @PreDestroy
    private void destroy() {
        // cancel(true) interrupts any task that is running at shutdown.
        list.forEach(future -> future.cancel(true));
        timeAffectList.forEach(future -> future.cancel(true));
    }

    @Override
    public void onApplicationEvent(TimeChangeEvent event) {
        // Events with any other source are ignored, so nothing is rescheduled.
        if (event.getSource().equals("time")) {
            logger.info("[ArrayInfo Scheduler] Time change detected, reboot tasks.");
            // cancel(false) lets a run in progress finish; clearing the list afterwards leaves it
            // holding only the new futures.
            timeAffectList.forEach(future -> future.cancel(false));
            timeAffectList.clear();
            // 每15分钟的第0秒执行采集周期调整任务
            timeAffectList.add(pool.schedule(dataPeriod::adjustDataPeriod, new CronTrigger("0 0/15 * * * ?")));

            // 从第2分钟起每5分钟执行性能文件拷贝任务
            timeAffectList.add(pool.schedule(fileCopyPeriod::downloadPerformanceFile, new CronTrigger("0 2/5 * * * ?")));
        }
    }
}
