/*
 * Fills an Alarm from a controller result or exception. It sets type 10, takes the id from the
 * OpAlarmIdBean's success or failure field, and sets the parameter to the caller's prefix, with an
 * error code appended on failure.
 */
package com.huawei.sr.module.syslog;

import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.bean.response.MonitorResponseBean;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.module.communal.space.exception.PmsLunException;
import com.huawei.sr.utils.ErrorCodeConstant;

/**
 * LogAspectUtil
 */
public class LogAspectUtil {
    /**
     * dealResponseAlarm
     *
     * @param alarm 告警
     * @param alarmParam 告警参数
     * @param bean 成功和失败对应的告警id
     * @param returnValue 返回值
     */
    public static void dealResponseAlarm(Alarm alarm, StringBuilder alarmParam,
        OpAlarmIdBean bean, Object returnValue) {
        // The type is set before the instance check, so a result that is not a MonitorResponseBean
        // leaves only the type set.
        alarm.setAlmType(10);
        if (!(returnValue instanceof MonitorResponseBean)) {
            return;
        }
        MonitorResponseBean response = (MonitorResponseBean) returnValue;
        // Code 0 counts as success and keeps the prefix unchanged; any other code appends a fixed
        // -1 rather than the response's code, e.g. "token,-1".
        if (response.getResult().getCode() == 0L) {
            alarm.setAlmID(bean.getSuccessId());
            alarm.setAlmParam(alarmParam.toString());
        } else {
            alarm.setAlmID(bean.getFailedId());
            long errorCode = -1;
            alarmParam.append(errorCode);
            alarm.setAlmParam(alarmParam.toString());
        }
    }

    /**
     * dealExceptionAlarm
     *
     * @param alarm 告警
     * @param alarmParam 告警参数
     * @param bean 成功和失败对应的告警id
     * @param exception 异常
     */
    public static void dealExceptionAlarm(Alarm alarm, StringBuilder alarmParam,
        OpAlarmIdBean bean, Exception exception) {
        alarm.setAlmType(10);
        long errorCode = -1;
        // The error code follows the exception class: parameter errors map to
        // REQUEST_PARAMETER_ERROR, PmsLunException supplies its own code, and anything else maps
        // to RETURN_SYSTEM_INNER_ERROR, so the initial -1 is never used.
        if (exception instanceof ParamErrorException) {
            errorCode = ErrorCodeConstant.REQUEST_PARAMETER_ERROR;
        } else if (exception instanceof PmsLunException) {
            PmsLunException sessionException = (PmsLunException) exception;
            errorCode = sessionException.getErrorCode();
        } else {
            errorCode = ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR;
        }
        alarm.setAlmID(bean.getFailedId());
        alarmParam.append(errorCode);
        alarm.setAlmParam(alarmParam.toString());
    }
}
