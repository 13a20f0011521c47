/*
 * Holds four scheduler pool settings whose field defaults stay in force when
 * application.properties leaves a key out; Spring Boot fills them through the setters after it
 * builds the bean.
 */
package com.huawei.sr.config.system;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the scheduled thread pools, bound from schedule-pool.* in application.properties.
 */
@Configuration
@ConfigurationProperties(prefix = "schedule-pool")
public class SchedulePoolConfig {
    /**
     * Bound as schedule-pool.pool-size by relaxed binding; 10 when the key is absent.
     */
    private int poolSize = 10;

    private boolean waitForTasksToCompleteOnShutdown = true;

    /**
     * A count of seconds; 60 when the key is absent.
     */
    private int awaitTerminationSeconds = 60;

    /**
     * Because the setter is named setSetRemoveOnCancelPolicy, the bound key is
     * schedule-pool.set-remove-on-cancel-policy. Renaming the field or its accessors changes the
     * key that is read.
     */
    private boolean setRemoveOnCancelPolicy = true;

    public int getPoolSize() {
        return poolSize;
    }

    public void setPoolSize(int poolSize) {
        this.poolSize = poolSize;
    }

    public boolean isWaitForTasksToCompleteOnShutdown() {
        return waitForTasksToCompleteOnShutdown;
    }

    public void setWaitForTasksToCompleteOnShutdown(boolean waitForTasksToCompleteOnShutdown) {
        this.waitForTasksToCompleteOnShutdown = waitForTasksToCompleteOnShutdown;
    }

    public int getAwaitTerminationSeconds() {
        return awaitTerminationSeconds;
    }

    public void setAwaitTerminationSeconds(int awaitTerminationSeconds) {
        this.awaitTerminationSeconds = awaitTerminationSeconds;
    }

    public boolean isSetRemoveOnCancelPolicy() {
        return setRemoveOnCancelPolicy;
    }

    public void setSetRemoveOnCancelPolicy(boolean setRemoveOnCancelPolicy) {
        this.setRemoveOnCancelPolicy = setRemoveOnCancelPolicy;
    }
}
