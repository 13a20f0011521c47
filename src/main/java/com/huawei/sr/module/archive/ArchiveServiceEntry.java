/*
 * Registers five cron-scheduled archive jobs on a shared scheduler pool when the module starts,
 * and cancels them when it stops. Each job reads its cron expression from the schedule
 * configuration and, when it fires, calls startArchive on its task bean. The futures collected
 * during init are the only handles the destroy step uses, so init must run first.
 */
package com.huawei.sr.module.archive;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;
import com.huawei.framework.utils.AppContext;
import com.huawei.sr.config.system.ScheduleTaskConfig;
import com.huawei.sr.module.archive.task.ArchiveDays2WeekTask;
import com.huawei.sr.module.archive.task.ArchiveMonths2QuarterTask;
import com.huawei.sr.module.archive.task.ArchiveQuarters2YearTask;
import com.huawei.sr.module.archive.task.ArchiveRaw2DayTask;
import com.huawei.sr.module.archive.task.ArchiveWeeks2MonthTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

/**
 * 归档超期性能数据
 */
@Module("archive")
public class ArchiveServiceEntry implements ModuleEntry {
    @Autowired
    @Qualifier("SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    @Autowired
    private ScheduleTaskConfig config;

    /**
     * Filled only by moduleInit, so moduleDestroy relies on moduleInit having run first.
     */
    private List<ScheduledFuture<?>> list;

    @Override
    public void moduleInit() {
        list = new ArrayList<>();
        // The task bean is fetched inside the lambda, so the lookup happens on every firing rather
        // than once at init.
        list.add(pool.schedule(() -> AppContext.getBean(ArchiveRaw2DayTask.class).startArchive(), new CronTrigger(config.getRaw2DayArchive())));
        list.add(pool.schedule(() -> AppContext.getBean(ArchiveDays2WeekTask.class).startArchive(), new CronTrigger(config.getDays2weekArchive())));
        list.add(pool.schedule(() -> AppContext.getBean(ArchiveWeeks2MonthTask.class).startArchive(), new CronTrigger(config.getWeeks2MonthArchive())));
        list.add(pool.schedule(() -> AppContext.getBean(ArchiveMonths2QuarterTask.class).startArchive(), new CronTrigger(config.getMonths2QuarterArchive())));
        // Like the other four, this trigger evaluates its cron expression in the
        // default time zone.
        list.add(pool.schedule(() -> AppContext.getBean(ArchiveQuarters2YearTask.class).startArchive(), new CronTrigger(config.getQuarters2YearArchive())));
    }

    @Override
    public void moduleDestroy() {
        // Passing true also interrupts a job that is running, not just later firings.
        list.forEach(future -> future.cancel(true));
    }

}
