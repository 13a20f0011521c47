package com.huawei.sr.module.capacity.collect.utils;

import com.huawei.thirdpart.ism.exception.IsmException;

import java.util.HashMap;
import java.util.Map;

import org.springframework.retry.RetryContext;
import org.springframework.retry.backoff.ExponentialBackOffPolicy;
import org.springframework.retry.backoff.FixedBackOffPolicy;
import org.springframework.retry.policy.SimpleRetryPolicy;
import org.springframework.retry.support.RetryTemplate;

/**
 * 重试处理类
 *
 */
public class RetryHandler {
    // 重试最大次数
    private static final int MAX_ATTEMPTS = 5;
    // 重试间隔
    private static final int BACK_OFF_PERIOD = 5000;
    private static final long MAX_WATE_TIME = 30000;

    /**
     * 延时获取模板
     *
     * @return RetryTemplate对象
     */
    public static RetryTemplate getRetryTemplate() {
        RetryTemplate retryTemplate = new RetryTemplate();

        // 设置重试间隔
        FixedBackOffPolicy fixedBackOffPolicy = new FixedBackOffPolicy();
        // Waits a fixed 5000 ms between attempts.
        fixedBackOffPolicy.setBackOffPeriod(BACK_OFF_PERIOD);

        // 设置重试策略
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(MAX_ATTEMPTS) {
            // Retries only while the context attribute "totalCapacity" is absent or not above
            // zero and fewer than MAX_ATTEMPTS attempts were made, and stops once a positive
            // value is stored. The thrown exception type is not consulted here. A non-numeric
            // value throws NumberFormatException.
            @Override
            public boolean canRetry(RetryContext context) {
                if (context.getRetryCount() < MAX_ATTEMPTS && (context.getAttribute("totalCapacity") == null
                        || Double.parseDouble(context.getAttribute("totalCapacity").toString()) <= 0)) {
                    return true;
                }
                return false;
            }
        };
        retryTemplate.setRetryPolicy(retryPolicy);
        retryTemplate.setBackOffPolicy(fixedBackOffPolicy);
        return retryTemplate;
    }

    /**
     * 延时获取模板,细化处理异常
     *
     * @return RetryTemplate对象
     */
    public static RetryTemplate getDelayRetryTemplate() {
        RetryTemplate retryTemplate = new RetryTemplate();
        Map<Class<? extends Throwable>, Boolean> retryAbleExceptions = new HashMap<>();
        retryAbleExceptions.put(IsmException.class, true);

        // Only IsmException and its subclasses are retried, for at most five attempts; other
        // exceptions are thrown at once.
        SimpleRetryPolicy retryPolicy = new SimpleRetryPolicy(MAX_ATTEMPTS, retryAbleExceptions);

        // 设置重试间隔
        ExponentialBackOffPolicy exponentialBackOffPolicy = new ExponentialBackOffPolicy();
        exponentialBackOffPolicy.setInitialInterval(BACK_OFF_PERIOD);
        // A multiplier of 1 keeps every wait at 5000 ms, so the 30000 ms cap is not reached.
        exponentialBackOffPolicy.setMultiplier(1);
        exponentialBackOffPolicy.setMaxInterval(MAX_WATE_TIME);

        retryTemplate.setRetryPolicy(retryPolicy);
        retryTemplate.setBackOffPolicy(exponentialBackOffPolicy);
        return retryTemplate;
    }

}
