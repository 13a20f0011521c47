/*
 * Wraps methods annotated with AccessLimit in a Guava token-bucket check. The advice reads the
 * annotation from the target class's method and fetches or creates one RateLimiter per
 * class-and-method key in a shared concurrent map. It then waits up to 100 ms for a permit. With a
 * permit the call proceeds and its result is returned; without one, a system-busy reply is written
 * through the injected request and response and null is returned. Entries are never removed, so
 * each limiter keeps the rate it was created with.
 */
package com.huawei.sr.controller.ratelimit;

import com.google.common.util.concurrent.RateLimiter;
import com.huawei.sr.utils.ResponseUtils;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 第三方包的令牌桶流控
 */
@Aspect
@Component
public class AccessLimitAspect
{
    private static final Logger logger = LoggerFactory.getLogger(AccessLimitAspect.class);

    /***
     * 利用map存放接口名以及流控值
     * */
    private ConcurrentHashMap<String, RateLimiter> map = new ConcurrentHashMap<>();

    @Autowired
    private HttpServletResponse response;

    @Autowired
    private HttpServletRequest request;

    /***
     * 定义切面，切面为所有加上注解的方法
     * */
    @Pointcut(value = "@annotation(com.huawei.sr.controller.ratelimit.AccessLimit)")
    public void requestAccessLimit()
    {
    }

    // 环绕通知
    @Around("requestAccessLimit()")
    public Object around(ProceedingJoinPoint joinPoint) throws Throwable
    {

        Object obj = null;

        // 获取方法签名
        Signature sig = joinPoint.getSignature();
        MethodSignature msig = (MethodSignature) sig;
        // 获取方法
        Object target = joinPoint.getTarget();
        // Looked up on the runtime class rather than taken from the signature, so the annotation
        // is read from the concrete class; getMethod finds only public methods.
        Method currentMethod = target.getClass().getMethod(msig.getName(), msig.getParameterTypes());

        // 获取方法上的注解信息
        AccessLimit annotation = currentMethod.getAnnotation(AccessLimit.class);

        // 获取方法上注解的流控值
        double limitNum = annotation.limitNum();

        // 定义接口名称
        String keyName = target.getClass().getName() + "_" + msig.getName();

        // Key is class name plus method name, e.g. com.x.Foo_query, so overloads share one
        // limiter; computeIfAbsent creates it once at limitNum permits per second, e.g. 30 by
        // default.
        final RateLimiter limiter = map.computeIfAbsent(keyName, ratelimiter -> RateLimiter
                .create(limitNum));

        try
        {
            // 接口请求，进行流控等待
            if (limiter.tryAcquire(100L, TimeUnit.MILLISECONDS))
            {
                obj = joinPoint.proceed();
            }
            else
            {
                // 流控等待超时，按照服务繁忙返回
                boolean oldApi = request.getServletPath().contains("/pms/");
                logger.warn("Api access {} has been reject because of rate limitation",
                        request.getServletPath());
                // A servlet path containing /pms/ marks the old API and passes false as the last
                // argument; e.g. /v1/report passes true.
                ResponseUtils.responseSystemBusy(response, request, !oldApi);
            }
        }
        catch (Exception e)
        {
            // Only the message is logged, then the same exception is rethrown unchanged.
            logger.error(e.getMessage());
            throw e;
        }

        return obj;
    }

}
