/*
 * Starts the combined report job when the report module initializes, asking the shared scheduler
 * pool to call the main thread's run every 60 seconds, and cancels that schedule when the module
 * shuts down.
 */
package com.huawei.sr.module.export.exportdata.exporter;

import com.huawei.framework.annotation.Module;
import com.huawei.framework.context.ModuleEntry;

import java.util.concurrent.ScheduledFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * 复合报表任务启动进程
 *
 */
@Module(value = "report")
public class CombinedTaskEntry implements ModuleEntry
{

    @Autowired
    @Qualifier(value = "SR-SchedulePool")
    private ThreadPoolTaskScheduler pool;

    @Autowired
    private CombinedTaskMainThread combinedTaskMainThread;

    private ScheduledFuture<?> reportTaskFuture;

    @Override
    public void moduleInit()
    {
        // 每60秒执行一次
        reportTaskFuture = pool.scheduleAtFixedRate(
            () -> combinedTaskMainThread.run(),
            60000L);
    }

    @Override
    public void moduleDestroy()
    {
        // Passing true interrupts a run that is in progress instead of letting it finish.
        reportTaskFuture.cancel(true);
    }
}
