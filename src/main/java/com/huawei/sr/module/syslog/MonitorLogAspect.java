/*
 * Runs when a public MonitorAPIController method exits with a ParamErrorException, and sends one
 * failure operation log for the ten names in METHODS; other names send nothing. The advice finds
 * the name's position in METHODS and takes the handler name at that position in INVOKEMETHOD. It
 * calls that private handler by reflection, passing a fresh Alarm and the join point. Each handler
 * reads the request from the call's arguments, sets a failure alarm ID, type 10 and a
 * comma-separated parameter string from one of the format helpers, and returns the alarm for
 * AlarmUtils.sendOMWriteLog.
 */
package com.huawei.sr.module.syslog;

import com.huawei.framework.utils.AppContext;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.bean.request.chart.Chart;
import com.huawei.sr.controller.bean.request.space.PmsLunRequest;
import com.huawei.sr.controller.bean.request.threshold.ExceptionThresholdBean;
import com.huawei.sr.exception.ParamErrorException;
import com.huawei.sr.listener.SystemStatus;
import com.huawei.sr.module.collect.service.ConnectionFactory;
import com.huawei.sr.module.database.bean.ThresholdIndicator;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.service.IReportTaskService;
import com.huawei.sr.module.export.service.impl.ReportTaskServiceImpl;
import com.huawei.sr.module.export.utils.TimeUtil;
import com.huawei.sr.utils.AlarmConstants;
import com.huawei.sr.utils.AlarmUtils;
import com.huawei.sr.utils.ErrorCodeConstant;
import com.huawei.sr.utils.HttpAccessUtils;
import com.huawei.thirdpart.ism.connection.BaseConnection;
import com.huawei.thirdpart.ism.model.MOType;
import com.huawei.thirdpart.ism.tlv.TlvMoMsg;
import com.huawei.thirdpart.ism.tlv.bean.Record;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

/**
 * Writes operation logs for monitor API calls that fail with a parameter error.
 */
@Aspect
@Component
public class MonitorLogAspect {
    /**
     * Controller methods that produce a log; the advice still runs for a name missing here, but it
     * sends nothing.
     */
    private static final String[] METHODS = {"createNewChart", "updateChart", "createPmsLun", "updatePmsLunConfig",
        "createReportTask", "updateReportTask", "deleteReportTask", "updateThreshold", "createExceptionThreshold",
        "updateExceptionThreshold"};

    // Handler names, looked up by reflection, in the same order as METHODS
    private static final String[] INVOKEMETHOD = {"setCreateNewChartAlarm", "setUpdateChartAlarm",
        "setCreatePmsLunAlarm", "setUpdatePmsLunConfigAlarm", "setCreateReportTaskAlarm", "setUpdateReportTaskAlarm",
        "setDeleteReportTaskAlarm", "setUpdateThresholdAlarm", "setCreateExceptionThresholdAlarm",
        "setUpdateExceptionThresholdAlarm"};

    /**
     * Covers every public controller method; the filtering by name happens in doAround through
     * METHODS.
     */
    @Pointcut("execution(public * com.huawei.sr.controller.MonitorAPIController.*(..))")
    public void monitorLogAspect() {
    }

    /**
     * Sends the failure operation log of the called monitor API method
     *
     * @param pjp join point
     * @param paramErrorException the thrown parameter error
     * @return the target object of the join point
     * @throws Throwable error
     */
    @AfterThrowing(pointcut = "monitorLogAspect()", throwing = "paramErrorException")
    public Object doAround(JoinPoint pjp, ParamErrorException paramErrorException) throws Throwable {
        // As after-throwing advice, it cannot stop the exception from reaching the caller, and the
        // object it returns does not become the call's result.
        Alarm alarm = null;
        String method = pjp.getSignature().getName();
        Object obj = pjp.getTarget();
        int methodIndex = this.getMethodIndex(method);
        if (methodIndex != -1) {
            alarm = new Alarm();
            // The handler runs on a new instance made by newInstance, not on the Spring bean; this
            // works because the class holds no instance fields.
            Class<?> cls = Class.forName("com.huawei.sr.module.syslog.MonitorLogAspect");
            // A handler that is renamed without updating INVOKEMETHOD, or given other parameter
            // types, makes this lookup throw NoSuchMethodException, which doAround passes on.
            Method mhd = cls.getDeclaredMethod(INVOKEMETHOD[methodIndex], Alarm.class, ProceedingJoinPoint.class);
            alarm = (Alarm) mhd.invoke(cls.newInstance(), alarm, pjp);
        }

        if (alarm != null) {
            AlarmUtils.sendOMWriteLog(alarm);
        }
        return obj;
    }

    /**
     * Linear search that returns the first matching position in METHODS, or -1 when the name is
     * not listed; for example "createPmsLun" gives 2.
     */
    private int getMethodIndex(String method) {
        int methodIndex = -1;
        int index = 0;
        while (index < METHODS.length) {
            if (METHODS[index].equals(method)) {
                methodIndex = index;
                break;
            }
            index++;
        }
        return methodIndex;
    }

    /**
     * For an update the exception thresholds come in the second argument, while create reads them
     * from the first; both log MODIFY_THRESHOLD_FAIL.
     */
    private Alarm setUpdateExceptionThresholdAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        String resType = this.getResType(pjp, 1);
        alarm.setAlmID(AlarmConstants.MODIFY_THRESHOLD_FAIL);
        alarm.setAlmParam(this.formatThresholdParam(resType));
        alarm.setAlmType(10);
        return alarm;
    }

    private Alarm setCreateExceptionThresholdAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        String resType = this.getResType(pjp, 0);
        alarm.setAlmID(AlarmConstants.MODIFY_THRESHOLD_FAIL);
        alarm.setAlmParam(this.formatThresholdParam(resType));
        alarm.setAlmType(10);
        return alarm;
    }

    /**
     * Only the first indicator's resource type is logged; a null or empty list leaves "--".
     */
    private Alarm setUpdateThresholdAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        List<ThresholdIndicator> thresholds = (List<ThresholdIndicator>) args[0];
        String resType = "--";
        if (CollectionUtils.isNotEmpty(thresholds)) {
            ThresholdIndicator indicator = thresholds.get(0);
            resType = indicator.getResType();
        }
        alarm.setAlmID(AlarmConstants.MODIFY_THRESHOLD_FAIL);
        alarm.setAlmParam(this.formatThresholdParam(resType));
        alarm.setAlmType(10);
        return alarm;
    }

    /**
     * Only the task id arrives, so the stored task is loaded through the service bean to supply
     * the name, format and schedule for the log.
     */
    private Alarm setDeleteReportTaskAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        String id = (String) args[0];
        IReportTaskService scheduleReportService = AppContext.getBean(ReportTaskServiceImpl.class);
        ReportTask request = scheduleReportService.queryById(id);
        alarm.setAlmID(AlarmConstants.DELETE_EXPORT_TASK_FAIL);
        alarm.setAlmParam(this.formatReportTaskParam(request));
        alarm.setAlmType(10);
        return alarm;
    }

    private Alarm setUpdateReportTaskAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        ReportTask request = (ReportTask) args[0];
        alarm.setAlmID(AlarmConstants.MODIFY_EXPORT_TASK_FAIL);
        alarm.setAlmParam(this.formatReportTaskParam(request));
        alarm.setAlmType(10);
        return alarm;
    }

    private Alarm setCreateReportTaskAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        ReportTask request = (ReportTask) args[0];
        alarm.setAlmID(AlarmConstants.CREATE_EXPORT_TASK_FAIL);
        alarm.setAlmParam(this.formatReportTaskParam(request));
        alarm.setAlmType(10);
        return alarm;
    }

    /**
     * Update logs the pool of the current PMS LUN setting, and only when the database has been
     * detected; otherwise poolId stays empty and getPoolName turns it into "--".
     */
    private Alarm setUpdatePmsLunConfigAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        PmsLunRequest request = (PmsLunRequest) args[0];
        String poolId = "";
        if (SystemStatus.getDatabaseDetectedStatus()) {
            poolId = SystemStatus.getPmsLun().getPoolId();
        }
        String poolName = this.getPoolName(poolId);
        String sessionId = request.getSessionId();
        // Fields left null in the request fall back to the values held in SystemStatus, so the log
        // shows the settings that would have applied.
        int storeDuration = Optional.ofNullable(request.getStoreDuration())
            .orElseGet(() -> SystemStatus.getPmsLun().getStoreDuration());
        int retentionSwitch = Optional.ofNullable(request.getRetentionSwitch())
            .orElseGet(() -> SystemStatus.getPmsLun().getRetentionSwitch());

        alarm.setAlmID(AlarmConstants.MODIFY_RETAIN_STRATEGY_FAIL);
        alarm.setAlmParam(this.formatPmsLunParam(sessionId, retentionSwitch, storeDuration, poolId, poolName));
        alarm.setAlmType(10);
        return alarm;
    }

    /**
     * Create logs a retention switch of 1, and a store duration of 0 when the request gives none.
     */
    private Alarm setCreatePmsLunAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        PmsLunRequest request = (PmsLunRequest) args[0];
        String poolId = request.getPoolId();
        String poolName = request.getPoolName();
        String sessionId = request.getSessionId();
        int storeDuration = Optional.ofNullable(request.getStoreDuration()).orElse(0);
        // Without a pool id, both id and name become "--"; with an id but no name, the name is
        // looked up on the storage system.
        if (StringUtils.isEmpty(poolId)) {
            poolId = "--";
            poolName = "--";
        } else if (StringUtils.isEmpty(poolName)) {
            poolName = this.getPoolName(poolId);
        }

        alarm.setAlmID(AlarmConstants.MODIFY_RETAIN_STRATEGY_FAIL);
        alarm.setAlmParam(this.formatPmsLunParam(sessionId, 1, storeDuration, poolId, poolName));
        alarm.setAlmType(10);
        return alarm;
    }

    private Alarm setUpdateChartAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        // updateChart carries the Chart in its second argument, while createNewChart carries it in
        // its first.
        Chart request = (Chart) args[1];
        alarm.setAlmID(AlarmConstants.MODIFY_CHART_FAIL);
        alarm.setAlmParam(this.formatChartParam(request));
        alarm.setAlmType(10);
        return alarm;
    }

    private Alarm setCreateNewChartAlarm(Alarm alarm, ProceedingJoinPoint pjp) {
        Object[] args = pjp.getArgs();
        Chart request = (Chart) args[0];
        alarm.setAlmID(AlarmConstants.CREATE_CHART_FAIL);
        alarm.setAlmParam(this.formatChartParam(request));
        alarm.setAlmType(10);
        return alarm;
    }

    /**
     * Yields "token,name,format,frequency,runTime,begin - end,0x" plus the hex
     * REQUEST_PARAMETER_ERROR code. A schedule bound of 0 prints as "--", so a task with begin 0
     * and a set end shows "-- - " followed by the formatted end time.
     */
    private String formatReportTaskParam(ReportTask reportTask) {
        String notSetPlaceHolder = "--";
        String frequncy = reportTask.getFrequency();
        // Commas inside the run time become spaces so they cannot split the comma-separated list;
        // String.valueOf prints a null run time as "null".
        String runTime = String.valueOf(reportTask.getRunTime()).replaceAll(",", " ");
        String runTimeRange = (0L == reportTask.getScheduleBegin()
            ? notSetPlaceHolder
            : TimeUtil.getDefaultTime(reportTask.getScheduleBegin())) + " - " + (0L == reportTask.getScheduleEnd()
            ? notSetPlaceHolder
            : TimeUtil.getDefaultTime(reportTask.getScheduleEnd()));

        StringBuilder params = new StringBuilder(HttpAccessUtils.getCookieToken()).append(",");
        params.append(reportTask.getName()).append(",").append(reportTask.getFormat()).append(",").append(frequncy)
            .append(",").append(runTime).append(",").append(runTimeRange).append(",").append("0x")
            .append(Long.toHexString(ErrorCodeConstant.REQUEST_PARAMETER_ERROR).toUpperCase(Locale.ROOT));

        return params.toString();
    }

    /**
     * Casts the argument at index to a list of ExceptionThresholdBean and returns the first
     * entry's resource type, or "--" when the list is null or empty.
     */
    private String getResType(ProceedingJoinPoint pjp, int index) {
        Object[] args = pjp.getArgs();
        List<ExceptionThresholdBean> thresholds = (List<ExceptionThresholdBean>) args[index];
        String resType = "--";
        if (CollectionUtils.isNotEmpty(thresholds)) {
            ExceptionThresholdBean indicator = thresholds.get(0);
            resType = indicator.getResType();
        }
        return resType;
    }

    /**
     * Threshold failures carry RETURN_SYSTEM_INNER_ERROR, whereas the chart, report task and PMS
     * LUN helpers carry REQUEST_PARAMETER_ERROR.
     */
    private String formatThresholdParam(String resType) {
        StringBuilder builder = new StringBuilder();
        builder.append(HttpAccessUtils.getCookieToken()).append(",").append(resType);
        builder.append(",").append("0x").append(Long.toHexString(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR).toUpperCase(
            Locale.ROOT));
        return builder.toString();
    }

    private String formatChartParam(Chart request) {
        StringBuilder params = new StringBuilder(HttpAccessUtils.getCookieToken()).append(",");
        params.append(request.getId()).append(",").append(request.getName());
        params.append(",").append("0x");
        params.append(Long.toHexString(ErrorCodeConstant.REQUEST_PARAMETER_ERROR).toUpperCase(Locale.ROOT));
        return params.toString();
    }

    /**
     * Unlike the other helpers, it starts with the session id rather than the cookie token and
     * always puts a 1 before the error code.
     */
    private String formatPmsLunParam(String sessionId, int retentionSwitch, int storeDuration, String poolId,
        String poolName) {
        StringBuilder strBuf = new StringBuilder();
        strBuf.append(sessionId).append(",")
            .append(retentionSwitch)
            .append(",")
            .append(storeDuration)
            .append(",")
            .append(poolId)
            .append(",")
            .append(poolName)
            .append(",")
            .append(1);
        strBuf.append(",").append("0x").append(Long.toHexString(ErrorCodeConstant.REQUEST_PARAMETER_ERROR).toUpperCase(
            Locale.ROOT));
        return strBuf.toString();
    }

    /**
     * The connection is fetched before the blank check; a blank id returns "--" without a query,
     * and any exception from the query also yields "--".
     */
    private String getPoolName(String poolId) {
        ConnectionFactory connectionFactory = AppContext.getBean(ConnectionFactory.class);
        BaseConnection conn = connectionFactory.getTlv2CfgConnection();
        String poolName = "--";
        if (StringUtils.isBlank(poolId)) {
            return poolName;
        }

        try {
            Record record = conn.pmGet(MOType.STORAGEPOOL.getValue(), poolId);
            poolName = record.getParamStrValue(TlvMoMsg.NAME.getParamIndex());
            return poolName;
        } catch (Exception e) {
            return "--";
        }
    }
}
