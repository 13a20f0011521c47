/*
 * Wraps the chart create, update and delete service calls so that each completed call is followed
 * by one operation log. The around advice runs the target first and reads its result to decide
 * success. It then builds a comma-separated parameter string with formatAlarmPara and picks a
 * success or failure alarm ID with setExportTaskAlarmId, before sending the alarm through
 * AlarmUtils.sendOMWriteLog. If the target throws, the exception leaves the advice before any log
 * is sent.
 */
package com.huawei.sr.module.syslog;

import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.bean.request.chart.Chart;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.sr.utils.AlarmUtils;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.HttpAccessUtils;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The main purpose of this class is to send alarm of task chart
 */
@Aspect
@Component
public class ChartLogAspect {
    private static final Logger logger = LoggerFactory.getLogger(ChartLogAspect.class);

    /**
     * Matches the three chart operations by method name, so around only ever sees one of the three
     * names it branches on.
     */
    @Pointcut("execution(public * com.huawei.sr.module.database.service.InteractionService.createNewChart(..))" + " || "
            + "execution(public * com.huawei.sr.module.database.service.InteractionService.deleteChart(..))"
            + " || execution(public * com.huawei.sr.module.database.service.InteractionService.updateChart(..))")
    public void logPointCut() {
    }

    /**
     * Send the alarm after execute target method
     * 
     * @param pjp Point of aspect.
     * @return Object Response
     * @throws Throwable the throwable
     */
    @Around("logPointCut()")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();

        Object ret = null;
        String method = pjp.getSignature().getName();
        Alarm alarm = new Alarm();
        boolean opRes = true;
        String paraString;
        Chart chart;
        // Every intercepted method must take a Chart as its first argument, which supplies the id
        // and name when the target's result cannot.
        Chart request = (Chart) args[0];
        if ("createNewChart".equals(method)) {
            chart = (Chart) pjp.proceed();

            // A null result counts as failure; the id is then unknown, so "--" takes its place
            // while the requested name is kept.
            if (null == chart) {
                opRes = false;
                paraString = this.formatAlarmPara("--", request.getName(), opRes);
            } else {
                paraString = this.formatAlarmPara(chart.getId(), chart.getName(), opRes);
            }
            alarm.setAlmParam(paraString);

            ret = chart;
        } else if ("updateChart".equals(method)) {
            chart = (Chart) pjp.proceed();

            if (null == chart) {
                opRes = false;
            }

            // Update logs the request's id and name whether or not the target returned a chart.
            paraString = this.formatAlarmPara(request.getId(), request.getName(), opRes);
            alarm.setAlmParam(paraString);

            ret = chart;
        } else if ("deleteChart".equals(method)) {
            // The Boolean result is unboxed into opRes, so deleteChart must return a non-null
            // value.
            opRes = (Boolean) pjp.proceed();

            String id = request.getId();
            // An empty name becomes "--", which makes formatAlarmPara choose the object-not-exist
            // code on failure.
            String name = StringUtils.isEmpty(request.getName()) ? "--" : request.getName();
            paraString = this.formatAlarmPara(id, name, opRes);
            alarm.setAlmParam(paraString);

            ret = opRes;
        }
        // The alarm ID depends on opRes, so it can only be set after the target has run.
        this.setExportTaskAlarmId(alarm, method, opRes);
        AlarmUtils.sendOMWriteLog(alarm);
        return ret;
    }

    private void setExportTaskAlarmId(Alarm alarm, String methodName, boolean opRes) {
        long alarmId = 0L;
        switch (methodName) {
            case "createNewChart":
                alarmId = opRes ? AlarmConstants.CREATE_CHART_SUCCESS : AlarmConstants.CREATE_CHART_FAIL;
                break;
            case "updateChart":
                alarmId = opRes ? AlarmConstants.MODIFY_CHART_SUCCESS : AlarmConstants.MODIFY_CHART_FAIL;
                break;
            case "deleteChart":
                alarmId = opRes ? AlarmConstants.DELETE_CHART_SUCCESS : AlarmConstants.DELETE_CHART_FAIL;
                break;
            default:
                break;
        }
        alarm.setAlmID(alarmId);
    }

    /**
     * Builds "token,id,name" and, on failure only, appends ",0x" plus an upper-case hex error
     * code. For example, a failed create named "cpu" yields "token,--,cpu,0x" followed by the hex
     * of RETURN_SYSTEM_INNER_ERROR, while an empty or "--" name gets OBJECT_NOT_EXIST instead.
     */
    private String formatAlarmPara(String id, String name, boolean ops) {
        StringBuilder params = new StringBuilder(HttpAccessUtils.getCookieToken()).append(",");
        params.append(id).append(",").append(name);
        if (!ops) {
            params.append(",").append("0x");
            if (StringUtils.isEmpty(name) || "--".equals(name)) {
                params.append(Long.toHexString(ErrorCodeConstant.OBJECT_NOT_EXIST).toUpperCase(Locale.ROOT));
            } else {
                params.append(Long.toHexString(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR).toUpperCase(Locale.ROOT));
            }
        }

        return params.toString();
    }
}
