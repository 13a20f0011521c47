/*
 * Builds three Spring task schedulers from one shared SchedulePoolConfig: a general pool sized by
 * the config, a one-thread time-check pool and a two-thread history pool. All three take their
 * shutdown settings (wait for tasks, termination timeout, remove on cancel) from that config. Only
 * pool size and thread name prefix differ. Each factory method also stores its scheduler in a
 * field, so destroy can shut all three down when the component is destroyed.
 */
package com.huawei.sr.threadpool;

import com.huawei.sr.config.system.SchedulePoolConfig;

import javax.annotation.PreDestroy;

import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * 定时任务线程池
 *
 */
@Component
public class ScheduleTaskPool {
    // 定时任务核心线程池，用于部分定时任务并行执行
    private ThreadPoolTaskScheduler threadPoolTaskScheduler;
    // 历史状态统计任务threadPool
    private ThreadPoolTaskScheduler hisThreadPoolTaskScheduler;
    // 系统时间检查任务ThreadPool
    private ThreadPoolTaskScheduler timeThreadPoolTaskScheduler;

    /**
     * 通用定时任务线程池
     *
     * @param schedulePoolConfig 配置文件中配置定时任务线程池
     * @return 返回定时任务线程池
     */
    @Bean("SR-SchedulePool")
    public ThreadPoolTaskScheduler getScheduledTask(SchedulePoolConfig schedulePoolConfig) {
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        // Only this pool takes its size from the config; the other two use fixed sizes.
        executor.setPoolSize(schedulePoolConfig.getPoolSize());
        executor.setThreadNamePrefix("ScheduleTask-");
        executor.setWaitForTasksToCompleteOnShutdown(schedulePoolConfig.isWaitForTasksToCompleteOnShutdown());
        executor.setAwaitTerminationSeconds(schedulePoolConfig.getAwaitTerminationSeconds());
        // With remove-on-cancel on, a cancelled task leaves the scheduler's work queue at once
        // rather than staying queued until its delay runs out.
        executor.setRemoveOnCancelPolicy(schedulePoolConfig.isSetRemoveOnCancelPolicy());
        // destroy calls shutdown through this field, so it relies on this bean method having run
        // before the component is destroyed.
        threadPoolTaskScheduler = executor;
        return executor;
    }

    /**
     * 系统时间检查任务线程池
     *
     * @param schedulePoolConfig 配置文件中加载的线程池配置
     * @return 返回系统时间检查定时任务线程池
     */
    @Bean("SR-TimeCheckPool")
    public ThreadPoolTaskScheduler getTimeCheckScheduledTask(SchedulePoolConfig schedulePoolConfig) {
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        // With one thread, time-check tasks run one after another and never overlap.
        executor.setPoolSize(1);
        executor.setThreadNamePrefix("TimeCheckTask-");
        executor.setWaitForTasksToCompleteOnShutdown(schedulePoolConfig.isWaitForTasksToCompleteOnShutdown());
        executor.setAwaitTerminationSeconds(schedulePoolConfig.getAwaitTerminationSeconds());
        executor.setRemoveOnCancelPolicy(schedulePoolConfig.isSetRemoveOnCancelPolicy());
        timeThreadPoolTaskScheduler = executor;
        return executor;
    }

    /**
     * 历史统计任务线程池
     *
     * @param schedulePoolConfig 配置文件中加载的线程池配置
     * @return 返回历史统计任务线程池
     */
    @Bean("SR-His-SchedulePool")
    public ThreadPoolTaskScheduler getHisScheduledTask(SchedulePoolConfig schedulePoolConfig) {
        ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        // Two threads let at most two history statistics tasks run at the same time.
        executor.setPoolSize(2);
        executor.setThreadNamePrefix("HisScheduleTask-");
        executor.setWaitForTasksToCompleteOnShutdown(schedulePoolConfig.isWaitForTasksToCompleteOnShutdown());
        executor.setAwaitTerminationSeconds(schedulePoolConfig.getAwaitTerminationSeconds());
        executor.setRemoveOnCancelPolicy(schedulePoolConfig.isSetRemoveOnCancelPolicy());
        hisThreadPoolTaskScheduler = executor;
        return executor;
    }

    /**
     * 关闭定时任务线程池
     */
    @PreDestroy
    private void destroy() {
        // The pools are shut down one after another. When waiting for tasks is configured, each
        // call can block for up to the configured termination seconds before the next pool is shut
        // down.
        threadPoolTaskScheduler.shutdown();
        hisThreadPoolTaskScheduler.shutdown();
        timeThreadPoolTaskScheduler.shutdown();
    }
}
