/*
 * Wraps two ToolkitAPIController endpoints in around advice that runs the call and then sends one
 * operation log through ToolkitUtil.sendOperationLog with the method name. A normal return logs
 * success; an Exception logs failure with an error code chosen by exception class and is then
 * rethrown.
 */
package com.huawei.sr.module.syslog;

import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.ToolkitUtil;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

/**
 * 功 能: toolkit操作日志
 */
@Aspect
@Component
public class ToolkitLogAspect {
    /**
     * 日志告警点
     */
    @Pointcut("execution(public *  com.huawei.sr.controller.ToolkitAPIController.executedHistoryFilesZip(..))")
    public void notifyPackageFileLogAspect() {
    }

    /**
     * 日志告警点
     */
    @Pointcut("execution(public *  com.huawei.sr.controller.ToolkitAPIController.downloadHistoryFilesPackage(..))")
    public void downloadFileLogAspect() {
    }

    /**
     * aroundCompress
     *
     * @param pjp ProceedingJoinPoint
     * @return MonitorResponseBean MonitorResponseBean
     * @throws Throwable throwable
     */
    @Around("notifyPackageFileLogAspect()")
    public MonitorResponseBean aroundCompress(ProceedingJoinPoint pjp) throws Throwable {
        // The cast requires the compress endpoint to return a MonitorResponseBean or null.
        return (MonitorResponseBean) dealExportPerformanceFileLog(pjp);
    }

    /**
     * aroundDownload
     *
     * @param pjp ProceedingJoinPoint
     * @throws Throwable throwable
     */
    @Around("downloadFileLogAspect()")
    public void aroundDownload(ProceedingJoinPoint pjp) throws Throwable {
        // The proceeded result is discarded, so the caller of the download endpoint receives no
        // return value.
        dealExportPerformanceFileLog(pjp);
    }

    private Object dealExportPerformanceFileLog(ProceedingJoinPoint pjp) throws Throwable {
        String method = pjp.getSignature().getName(); // 执行的方法名
        // On success this value is still passed along, paired with a true success flag.
        long errorCode = ErrorCodeConstant.TOOLKIT_SERVICE_ERROR;
        Object result;
        try {
            result = pjp.proceed();
        } catch (Exception e) {
            // Only Exception is caught, so Errors and other Throwables propagate without any
            // operation log.
            if (e instanceof ParamErrorException) {
                errorCode = ErrorCodeConstant.REQUEST_PARAMETER_ERROR;
            } else {
                errorCode = ErrorCodeConstant.TOOLKIT_SERVICE_ERROR;
            }
            ToolkitUtil.sendOperationLog(false, errorCode, method);
            // Rethrowing after logging lets the caller see the original exception.
            throw e;
        }
        ToolkitUtil.sendOperationLog(true, errorCode, method);
        return result;
    }
}
