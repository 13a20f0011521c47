/*
 * Starts the swap check on the "SR-SchedulePool" scheduler once the bean is constructed, but only
 * when the LaunchMode environment property is non-blank. The cron "0 0/10 * * * ?" fires at second
 * 0 of every tenth minute, so SwapCheckService sees samples about 600000 ms apart. The returned
 * future is kept so that shutdown can cancel it.
 */
package com.huawei.sr.module.collect.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.stereotype.Component;

/**
 * 交换分区检查调度类
 *
 */
@Component
public class SwapCheckTaskScheluer {

    private final SwapCheckService swapCheckService;

    private final ThreadPoolTaskScheduler pool;

    private final ConfigurableApplicationContext context;

    /**
     * Holds the futures of the scheduled tasks; at most one is added, in initScheduleQueryTask.
     */
    private List<ScheduledFuture<?>> list = new ArrayList<>();


    @Autowired
    public SwapCheckTaskScheluer(@Qualifier("SR-SchedulePool") ThreadPoolTaskScheduler pool,
                                 SwapCheckService swapCheckService, ConfigurableApplicationContext context) {
        this.pool = pool;
        this.swapCheckService = swapCheckService;
        this.context = context;
    }

    /**
     * 初始化定时任务
     */
    @PostConstruct
    public void initScheduleQueryTask() {
        String launchMode = context.getEnvironment().getProperty("LaunchMode");
        if (StringUtils.isNotBlank(launchMode)) {
            // The method reference runs on a pool thread, so the service state is touched from
            // scheduler threads, not the caller.
            list.add(pool.schedule(swapCheckService::checkSwapProcess, new CronTrigger("0 0/10 * * * ?")));
        }
    }

    /**
     * 取消定时任务
     */
    @PreDestroy
    private void destroy() {
        // cancel(true) also interrupts a check that is running at shutdown.
        list.forEach(future -> future.cancel(true));
    }
}
