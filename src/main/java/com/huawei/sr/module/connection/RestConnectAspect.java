/*
 * Holds logging advice for REST calls: an after-throwing handler and an around handler, each
 * taking AspectJ join points. Neither method is tied to a pointcut in this class, so which calls
 * they advise is set wherever the aspect is registered.
 */
package com.huawei.sr.module.connection;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.ResourceAccessException;

/**
 * rest connection AOP切面
 **/
public class RestConnectAspect {
    private static final Logger logger = LoggerFactory.getLogger(RestConnectAspect.class);

    private void webPointcut() {}

    /**
     * Only ResourceAccessException, the Spring exception for I/O failures during a REST call, is
     * logged. Other exceptions pass through silently here, and none are swallowed, because this
     * method does not rethrow or replace them.
     */
    public void handleThrowing(JoinPoint joinPoint, Exception ex) {
        if (ex instanceof ResourceAccessException) {
            logger.error("method {} catch exception, error info{}", joinPoint.getKind(), ex.getMessage());
        }
    }

    /**
     * Logs the join point kind at error level and returns a new, empty Object as the advice
     * result.
     */
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        logger.error(pjp.getKind());
        return new Object();
    }
}
