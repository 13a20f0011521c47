package com.huawei.sr.threadpool;

import com.huawei.sr.config.system.SchedulePoolConfig;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.aop.interceptor.SimpleAsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 功能描述
 *  解决@Async线程池的线程数
 *
 */
@Configuration
@EnableAsync
public class AsyncThreadPool implements AsyncConfigurer {

    private ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();

    @Autowired
    public AsyncThreadPool(SchedulePoolConfig schedulePoolConfig) {
        // 设置核心线程数
        executor.setCorePoolSize(2);
        // 设置最大线程数
        executor.setMaxPoolSize(5);
        executor.setThreadNamePrefix("SyncTask-");
        executor.setWaitForTasksToCompleteOnShutdown(schedulePoolConfig.isWaitForTasksToCompleteOnShutdown());
        executor.setAwaitTerminationSeconds(schedulePoolConfig.getAwaitTerminationSeconds());
        // 此处设置拒绝策略为由调用线程执行
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        // A queue capacity of 0 gives the executor no task queue. A task runs on a pool thread only
        // if one of the 5 threads can take it at once; otherwise CallerRunsPolicy runs it on the
        // calling thread.
        executor.setQueueCapacity(0);
        // Must come after all setters, since the underlying pool is built from the values set so
        // far.
        executor.initialize();
    }

    @Override
    public Executor getAsyncExecutor() {
        return executor;
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Exceptions from void @Async methods are only logged here and never reach the caller.
        AsyncUncaughtExceptionHandler asyncHandler = new SimpleAsyncUncaughtExceptionHandler();
        return asyncHandler;
    }
}
