/*
 * Turns exceptions thrown by the web controllers into JSON error bodies, and is picked up by
 * Spring as a @RestControllerAdvice. Each handler gets the locale from the request through
 * ResponseUtils, looks up localized text in the injected MessageSource, and returns a
 * MonitorResponseBean with a numeric result code. Requests whose servlet path matches V1_REST_URL
 * get a PerfResponseBean instead. PerfApiException is written straight to the servlet output
 * stream. NextRuntimeInvalidException can also send a failed-operation alarm through a
 * FailedOperationLog before it answers.
 */
package com.huawei.sr.controller.advicer;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableList;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.advicer.faillog.FailedOperationLog;
import com.huawei.sr.controller.advicer.faillog.model.PerformanceReporter;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.controller.bean.response.PerfResponseBean;
import com.huawei.sr.exception.AmountLimitException;
import com.huawei.sr.exception.DeleteNotExistReportTaskException;
import com.huawei.sr.exception.ItemRepeatException;
import com.huawei.sr.exception.NextRuntimeInvalidException;
import com.huawei.sr.exception.ObjectNotExistException;
import com.huawei.sr.exception.PMSLunOperateException;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.exception.PerfApiException;
import com.huawei.sr.exception.RecordableException;
import com.huawei.sr.exception.RestUnAuthException;
import com.huawei.sr.exception.ToolkitServiceException;
import com.huawei.sr.exception.TopSupportException;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.MonitorToolUtils;
import com.huawei.sr.utils.ResponseUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.ShiroException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 统一异常处理
 *
 */
@RestControllerAdvice
public class ErrorControllerAdvicer {
    /**
     * Path fragments that mark v1 endpoints. isV1Request matches them as substrings, so any
     * servlet path that contains "/performance_data" anywhere counts as v1.
     */
    private final static List<String> V1_REST_URL = ImmutableList.of("/performance_data", "/realtime_performance_statistic_file",
            "/history_performance_statistic_file", "/export_performance_statistic_file");

    /**
     * Resolves message keys, most often the exception's own message, into text for the request's
     * locale.
     */
    private final MessageSource resource;

    /**
     * @param resource 资源
     */
    public ErrorControllerAdvicer(MessageSource resource) {
        this.resource = resource;
    }

    private static final Logger logger = LoggerFactory.getLogger(ErrorControllerAdvicer.class);

    /**
     * 批量移除PMS LUN ID操作异常处理
     *
     * @param pmsLunOperateException 携带PMS 错误信息的异常
     * @param request 请求
     * @return 异常返回体
     */
    @ExceptionHandler(PMSLunOperateException.class)
    public MonitorResponseBean handlePmsLunExcpetion(PMSLunOperateException pmsLunOperateException, HttpServletRequest request) {
        MonitorResponseBean bean = new MonitorResponseBean();
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // Both branches put the exception's error code into the result and use its message as the
        // key; a code of 0 is written as 0L, which is the same value. So a code of 5 gives result
        // code 5.
        if (pmsLunOperateException.getErrorCode() != 0L) {
            bean.getResult().setCode(pmsLunOperateException.getErrorCode());
            // The exception message is used as a message key, not as display text. This getMessage
            // overload has no default, so an unknown key throws Spring's NoSuchMessageException.
            bean.getResult().setDescription(resource.getMessage(pmsLunOperateException.getMessage(), null, locale));
        } else {
            bean.getResult().setCode(0L);
            bean.getResult().setDescription(resource.getMessage(pmsLunOperateException.getMessage(), null, locale));
        }
        // The suggestion is always the fixed retry-later text, whatever the error code.
        bean.getResult().setSuggestion(resource.getMessage("DESCRIPTION_RETRY_LATER", null, locale));
        return bean;
    }

    /**
     * 批量移除PMS LUN ID操作异常处理
     *
     * @param pmsLunException 携带PMS 错误信息的异常
     * @param request 请求
     * @return 异常返回体
     */
    @ExceptionHandler(PmsLunException.class)
    public MonitorResponseBean handlePmsLunException(PmsLunException pmsLunException, HttpServletRequest request) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // The result code is always the system inner-error code. The suggestion key adds
        // "_SUGGESTION" to the message key, so a key "K" is looked up as "K_SUGGESTION". That
        // lookup passes a null default message, so a missing suggestion gives null instead of
        // throwing.
        return new MonitorResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, resource.getMessage(pmsLunException.getMessage(), null, locale),
                resource.getMessage(pmsLunException.getMessage() + "_SUGGESTION", null, null, locale));
    }

    /**
     * 拦截PERF API异常
     * v1版本下的/performance_data需要以下异常返回格式
     *
     * @param perfApiException: PERF API异常
     * @param request : 请求
     * @param resp : 响应
     * @throws IOException : IO异常
     */
    @ExceptionHandler(PerfApiException.class)
    public void handlePerfApiException(PerfApiException perfApiException, HttpServletRequest request, HttpServletResponse resp)
            throws IOException {
        // The method returns void and writes the body itself, so Spring sends no return value. The
        // content type therefore has to be set by hand, before anything is written.
        resp.setHeader("Content-Type", "application/json;charset=UTF-8");
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // Unlike most handlers here, the result code comes from the exception itself, not from a
        // fixed constant.
        PerfResponseBean perfResponseBean = new PerfResponseBean(null, perfApiException.getErrorCode(),
                resource.getMessage(perfApiException.getMessage(), null, locale));

        // The try-with-resources closes the PrintWriter, which closes the wrapped writer and the
        // servlet output stream and so ends the response body. Its UTF-8 encoding matches the
        // declared charset.
        try (OutputStreamWriter osw = new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8);
                PrintWriter writer = new PrintWriter(osw, true)) {
            // fastjson turns the bean into the JSON text written as the whole body.
            writer.write(JSON.toJSONString(perfResponseBean));
            writer.flush();
        }
    }

    /**
     * 拦截参数错误异常
     *
     * @param ex HttpMessageNotReadableException 参数校验解析失败
     *           MethodArgumentNotValidException 参数校验
     * @param request : 请求
     * @return 响应异常处理
     */
    @ExceptionHandler({MethodArgumentNotValidException.class, ParamErrorException.class,
            HttpMessageNotReadableException.class, MissingServletRequestParameterException.class})
    public Object handleArgumentWrongExceeption(Exception ex, HttpServletRequest request) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // Only the exception message is logged at warn level, not the stack trace.
        logger.warn("[Embed-Monitor] Request Parameter Error, info: {} ", ex.getMessage());
        // All four parameter-error types give the same code and texts; only the bean type depends
        // on whether the path is a v1 endpoint.
        if (isV1Request(request)) {
            return new PerfResponseBean(null, ErrorCodeConstant.REQUEST_PARAMETER_ERROR,
                    resource.getMessage("REQUEST_PARAMETER_ERROR", null, locale),
                    resource.getMessage("REQUEST_PARAMETER_ERROR_SUGGESTION", null, locale));
        }
        return new MonitorResponseBean(null, ErrorCodeConstant.REQUEST_PARAMETER_ERROR,
                resource.getMessage("REQUEST_PARAMETER_ERROR", null, locale),
                resource.getMessage("REQUEST_PARAMETER_ERROR_SUGGESTION", null, locale));
    }

    /**
     * Returns true as soon as the servlet path contains any V1_REST_URL entry, and false if none
     * match. For example, "/api/v1/performance_data" matches the first entry and stops the loop.
     */
    private boolean isV1Request(HttpServletRequest request) {
        boolean isV1Req = false;
        ListIterator<String> list = V1_REST_URL.listIterator();
        while (list.hasNext()) {
            if (request.getServletPath().contains(list.next())) {
                isV1Req = true;
                break;
            }
        }
        return isV1Req;
    }

    /**
     * 单控长耗时拦截
     *
     * @param request : 请求
     * @param topSupportException : 长耗时拦截异常
     * @return 异常响应
     */
    @ExceptionHandler(TopSupportException.class)
    public MonitorResponseBean handleSingleCtrlLimitException(HttpServletRequest request, TopSupportException topSupportException) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // The exception message is the message key, and the result code is a fixed constant for
        // this case.
        return new MonitorResponseBean(null, ErrorCodeConstant.TOP_CUSTOM_TIME_NOT_SUPPROT, resource.getMessage(topSupportException.getMessage(), null, locale));
    }

    /**
     * 说明设备工具箱拦截长耗时
     *
     * @param request 请求
     * @param toolKitServiceException 耗时异常对象
     * @return 响应
     */
    @ExceptionHandler(ToolkitServiceException.class)
    public MonitorResponseBean handleSingleCtrlLimitException(HttpServletRequest request,
            ToolkitServiceException toolKitServiceException) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        return new MonitorResponseBean(null, ErrorCodeConstant.TOOLKIT_SERVICE_ERROR,
                resource.getMessage(toolKitServiceException.getMessage(), null, locale));
    }

    /**
     * 单控超并发拦截
     *
     * @param amountLimitException : 超并发拦截异常
     * @param request : 请求
     * @return 异常响应
     */
    @ExceptionHandler(AmountLimitException.class)
    public MonitorResponseBean handleSingleCtrlLimitException(AmountLimitException amountLimitException,
            HttpServletRequest request) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // As above, a fixed code with the exception message as the lookup key.
        return new MonitorResponseBean(null, ErrorCodeConstant.AMOUNT_LIMIT, resource.getMessage(amountLimitException.getMessage(), null, locale));
    }

    /**
     * 拦截Shiro权限控制异常
     *
     * @param ex Shiro权限异常
     * @param request : 请求
     * @return 权限异常
     */
    @ExceptionHandler({UnauthorizedException.class, ShiroException.class})
    public Object handlePermissionException(Exception ex, HttpServletRequest request) {
        // In Shiro, UnauthorizedException is itself a ShiroException, so every exception this
        // handler gets is some ShiroException.
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        logger.error("Permission error found: reason: {}", ex.getMessage());
        // Only "/performance_data" is checked here, not the full V1_REST_URL list. Such paths get
        // a PerfResponseBean with -401 for any Shiro exception.
        if (request.getServletPath().contains("/performance_data")) {
            return new PerfResponseBean(null, -401L, resource.getMessage("PERMISSION_DENNY", null, locale));
        }
        // Authentication failures give -401. Other Shiro errors, including UnauthorizedException,
        // which is an authorization error rather than an authentication one, give the
        // PERMISSION_DENNY code.
        if (ex instanceof AuthenticationException) {
            return new MonitorResponseBean(null, -401L, resource.getMessage("PERMISSION_DENNY", null, locale));
        }
        return new MonitorResponseBean(null, ErrorCodeConstant.PERMISSION_DENNY,
                resource.getMessage("PERMISSION_DENNY", null, locale));
    }

    /**
     * 拦截未知异常
     *
     * @param ex Exception异常
     * @param request : 请求
     * @return 内部错误响应
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(Exception.class)
    public Object handleUnknowExceeption(Exception ex, HttpServletRequest request) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // The full stack trace is logged here, unlike the parameter-error handler, which logs only
        // the message.
        logger.error("[Embed-Monitor] An error occured during HTTP response, error:  {} ",
                MonitorToolUtils.getErrorStackInfoString(ex));
        // v1 paths get a PerfResponseBean and all others a MonitorResponseBean; both carry the
        // inner-error code and the same text.
        if (isV1Request(request)) {
            return new PerfResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, resource.getMessage("PMS_SYSTEM_INTERNAL_ERROR", null, locale));
        }
        return new MonitorResponseBean(null, ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR, resource.getMessage("PMS_SYSTEM_INTERNAL_ERROR", null, locale));
    }

    /**
     * 上报任务名重复异常处理
     *
     * @param itemRepeatException 上报任务名重复异常对象
     * @param request 请求
     * @return 上报任务名重复异常响应对象
     */
    @ExceptionHandler(ItemRepeatException.class)
    public MonitorResponseBean handleReportTaskRepeatNameException(ItemRepeatException itemRepeatException,
            HttpServletRequest request) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // Fixed result code 12. The message key comes from the exception, and its getResource()
        // value is passed as the first format argument.
        return new MonitorResponseBean(null, 12L,
                resource.getMessage(itemRepeatException.getMessage(), new Object[] {itemRepeatException.getResource()},
                        locale));
    }

    /**
     * 上报任务的下一次执行时间key的值异常对象
     *
     * @param nextRuntimeInvalidException 下一次执行时间无效异常对象
     * @param request 请求
     * @return 异常响应对象
     */
    @ExceptionHandler(NextRuntimeInvalidException.class)
    public MonitorResponseBean handleNextRuntimeInvalidException(NextRuntimeInvalidException nextRuntimeInvalidException,
            HttpServletRequest request) {
        // The alarm is sent only when the exception asks for it, and before the response bean is
        // built.
        if (nextRuntimeInvalidException.isSendLog()) {
            // A new PerformanceReporter is created for each call to act as the FailedOperationLog.
            sendFailedOperationLog(nextRuntimeInvalidException, new PerformanceReporter());
        }
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // Fixed code 11 with a fixed key; the exception's own message is not used for the text.
        return new MonitorResponseBean(null, 11L,
                resource.getMessage("REPORT_TASK_NEXT_RUNTIME_INVALID", null, locale));
    }

    /**
     * 删除不存在的监测文件名的异常对象
     *
     * @param request 请求
     * @return 异常响应对象
     */
    @ExceptionHandler(DeleteNotExistReportTaskException.class)
    public MonitorResponseBean handleDeleteNotExistReportTaskException(HttpServletRequest request) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // Fixed code 10. The exception object is not a parameter, so nothing from it reaches the
        // response.
        return new MonitorResponseBean(null, 10L,
                resource.getMessage("DELETE_NOT_EXIST_REPORT_TASK", null, locale));
    }

    /**
     * 对象不存在的异常处理
     *
     * @param request 请求
     * @return 异常
     */
    @ExceptionHandler(ObjectNotExistException.class)
    public MonitorResponseBean handleObjectNotExistException(HttpServletRequest request) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // Fixed description and suggestion keys are used; the exception itself is not a parameter.
        return new MonitorResponseBean(null, ErrorCodeConstant.OBJECT_NOT_EXIST,
                resource.getMessage("error.info.50333952", null, locale),
                resource.getMessage("error.suggestion.50333952", null, locale));
    }

    /**
     * Rest - Unauth
     *
     * @param request 请求
     * @return 异常
     */
    @ExceptionHandler(RestUnAuthException.class)
    public MonitorResponseBean handleRestUnAuthException(HttpServletRequest request) {
        Locale locale = ResponseUtils.getLocaleFromRequest(request);
        // Uses -401, the same code given to Shiro authentication failures, with REST-specific
        // description and suggestion keys.
        return new MonitorResponseBean(null, -401L, resource.getMessage("UNAUTHORIZED_REST_DESCRIPTION", null, locale),
                resource.getMessage("UNAUTHORIZED_REST_SUGGESTION", null, locale));
    }

    /**
     * 根据传进的参数发送日志
     * @param recordableException 异常对象
     * @param impl 实现类
     */
    private void sendFailedOperationLog(RecordableException recordableException, FailedOperationLog impl) {
        // The alarm is built from the exception first and then handed to sendFailedLog on the same
        // implementation, so the two calls must run in this order.
        Alarm alarm = impl.getFaildOperationLogParam(recordableException);
        impl.sendFailedLog(alarm);
    }
}
