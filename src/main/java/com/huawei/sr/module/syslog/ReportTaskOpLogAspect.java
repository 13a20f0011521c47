/*
 * Wraps report task operations, result file downloads and REST task execution, so that each
 * completed call is followed by one alarm sent with AlarmUtils.sendAlarm. Each around advice runs
 * the target and takes its boolean result as success. It builds a comma-separated parameter string
 * with a format helper, picks the success or failure alarm ID by method name in
 * setExportTaskAlarmId, and sets alarm type 10. A target that throws skips the alarm, and each
 * advice returns the boolean result it received.
 */
package com.huawei.sr.module.syslog;

import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.module.export.beans.CombinedTaskRunningLog;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.utils.ReportTaskUtil;
import com.huawei.sr.module.export.utils.TimeUtil;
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
import org.springframework.stereotype.Component;

/**
 * ReportTaskOpLogAspect is used to write log when user operates report task.
 */
@Aspect
@Component
public class ReportTaskOpLogAspect {
    /**
     * Four service methods share one advice; deleteReportTaskRunningLog matches no case in
     * setExportTaskAlarmId, so its default branch gives it the delete-export-file IDs.
     */
    @Pointcut("execution(public * com.huawei.sr.module.export.service.impl.ReportTaskServiceImpl.createReportTask(..))"
        + " || "
        + "execution(public * com.huawei.sr.module.export.service.impl.ReportTaskServiceImpl.updateReportTaskWithLog(..))"
        + " || "
        + "execution(public * com.huawei.sr.module.export.service.impl.ReportTaskServiceImpl.deleteReportTask(..))"
        + "|| execution(public * com.huawei.sr.module.export.service.impl.ReportTaskServiceImpl.deleteReportTaskRunningLog(..))")
    public void exportTaskLogPointCut() {
    }

    @Pointcut("execution(public * com.huawei.sr.service.MonitorApiService.getReportResultFile(..)) ")
    public void getExportFileCut() {
    }

    @Pointcut("execution(public * com.huawei.sr.module.export.exportdata.exporter.CombinedTaskMainThread.executeTask4Rest(..)) ")
    public void executeTaskCut() {
    }

    /**
     * Send the alarm after execute target method
     *
     * @param pjp Point of aspect.
     * @return Object Response
     * @throws Throwable the throwable
     */
    @Around("exportTaskLogPointCut()")
    public Object exportTaskAround(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();

        Alarm alarm = new Alarm();

        // The first argument is cast to ReportTask for all four methods, so each must take a
        // ReportTask first, even though the running-log branch does not read it.
        ReportTask reportTask = (ReportTask) args[0];

        String method = pjp.getSignature().getName();
        // The target's result is unboxed into a primitive boolean, so these methods must return a
        // non-null value.
        boolean opRes = (boolean) pjp.proceed();

        String params;
        if ("deleteReportTaskRunningLog".equals(method)) {
            String fileName = null;
            // The file name comes from the running log's result file when a second argument is
            // given; a missing or empty name becomes "--", which on failure selects the
            // object-not-exist code.
            if (args.length >= 2) {
                CombinedTaskRunningLog taskRunningLog = (CombinedTaskRunningLog) args[1];
                fileName = ReportTaskUtil.getFileName(taskRunningLog.getResultFile());
            }
            if (StringUtils.isEmpty(fileName)) {
                fileName = "--";
            }
            params = formatReportFileParam(fileName, opRes);
        } else {
            params = this.formatExportTaskParam(reportTask, opRes);
        }

        setExportTaskAlarmId(alarm, method, opRes);
        alarm.setAlmParam(params);
        alarm.setAlmType(10);

        AlarmUtils.sendAlarm(alarm);
        return opRes;
    }

    /**
     * Send the alarm after execute target method
     *
     * @param pjp Point of aspect.
     * @return Object Response
     * @throws Throwable the throwable
     */
    @Around("executeTaskCut()")
    public Object executeTaskAround(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();

        Alarm alarm = new Alarm();

        // The token comes from the first argument rather than the cookie, and it leads the log
        // parameters.
        String token = (String) args[0];
        ReportTask reportTask = (ReportTask) args[1];

        // Always "executeTask4Rest" here, which maps to the execute-task alarm IDs.
        String method = pjp.getSignature().getName();

        boolean opRes = (boolean) pjp.proceed();

        String params;

        params = this.formatExecuteTaskParam(token, reportTask, opRes);

        setExportTaskAlarmId(alarm, method, opRes);
        alarm.setAlmParam(params);
        alarm.setAlmType(10);

        AlarmUtils.sendAlarm(alarm);
        return opRes;
    }

    /**
     * Send the alarm after execute target method
     *
     * @param pjp Point of aspect.
     * @return Object Response
     * @throws Throwable the throwable
     */
    @Around("getExportFileCut()")
    public Object downloadExportFileAround(ProceedingJoinPoint pjp) throws Throwable {
        Object[] args = pjp.getArgs();
        Alarm alarm = new Alarm();
        // The file name is resolved before the target runs; an empty one becomes "--" so that a
        // log line can still be built.
        String fileName = (String) args[0];
        if (StringUtils.isEmpty(fileName)) {
            fileName = "--";
        } else {
            fileName = ReportTaskUtil.getFileName(fileName);
        }

        String method = pjp.getSignature().getName();
        boolean opRes = (boolean) pjp.proceed();
        String params = formatReportFileParam(fileName, opRes);

        setExportTaskAlarmId(alarm, method, opRes);
        alarm.setAlmParam(params);
        alarm.setAlmType(10);

        AlarmUtils.sendAlarm(alarm);
        return opRes;
    }

    /**
     * Yields "token,name,format,frequency,runTime,begin - end" and, on failure only, ",0x" plus
     * the hex RETURN_SYSTEM_INNER_ERROR code; a schedule bound of 0 prints as "--".
     */
    private String formatExportTaskParam(ReportTask reportTask, boolean ops) {
        String notSetPlaceHolder = "--";
        String frequncy = reportTask.getFrequency();
        // toString needs a non-null run time; its commas become spaces so they do not split the
        // parameter list.
        String runTime = useSpaceReplaceComma(reportTask.getRunTime().toString());
        String runTimeRange =
            (0L == reportTask.getScheduleBegin() ? notSetPlaceHolder : TimeUtil.getDefaultTime(reportTask
                .getScheduleBegin())) + " - " + (0L == reportTask.getScheduleEnd()
            ? notSetPlaceHolder
            : TimeUtil.getDefaultTime(reportTask.getScheduleEnd()));

        StringBuilder params = new StringBuilder(HttpAccessUtils.getCookieToken()).append(",");
        params.append(reportTask.getName()).append(",").append(reportTask.getFormat()).append(",").append(frequncy)
            .append(",").append(runTime).append(",").append(runTimeRange);

        if (!ops) {
            params.append(",").append("0x").append(Long.toHexString(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR)
                .toUpperCase(Locale.ROOT));
        }

        return params.toString();
    }

    /**
     * On failure, a "--" file name gets OBJECT_NOT_EXIST and any other name gets
     * RETURN_SYSTEM_INNER_ERROR; success adds no code, so downloading "a.csv" logs "token,a.csv".
     */
    private String formatReportFileParam(String fileName, boolean ops) {
        StringBuilder params = new StringBuilder(HttpAccessUtils.getCookieToken()).append(",");
        params.append(fileName);
        if (!ops) {
            params.append(",").append("0x");
            if ("--".equals(fileName)) {
                params.append(Long.toHexString(ErrorCodeConstant.OBJECT_NOT_EXIST).toUpperCase(Locale.ROOT));
            } else {
                params.append(Long.toHexString(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR).toUpperCase(Locale.ROOT));
            }
        }

        return params.toString();
    }

    /**
     * Builds "token,id,name" and, on failure, adds the object-not-exist code when the name is
     * empty or "--", and the inner-error code otherwise.
     */
    private String formatExecuteTaskParam(String token, ReportTask reportTask, boolean ops) {
        StringBuilder params = new StringBuilder(token).append(",");
        params.append(reportTask.getId()).append(",");
        params.append(reportTask.getName());

        if (!ops) {
            params.append(",").append("0x");
            if (StringUtils.isEmpty(reportTask.getName()) || "--".equals(reportTask.getName())) {
                params.append(Long.toHexString(ErrorCodeConstant.OBJECT_NOT_EXIST).toUpperCase(Locale.ROOT));
            } else {
                params.append(Long.toHexString(ErrorCodeConstant.RETURN_SYSTEM_INNER_ERROR).toUpperCase(Locale.ROOT));
            }
        }

        return params.toString();
    }

    private void setExportTaskAlarmId(Alarm alarm, String methodName, boolean opRes) {
        // Every branch assigns alarmId, so a name not listed falls to the delete-export-file IDs
        // rather than staying unset.
        long alarmId;
        switch (methodName) {
            case "createReportTask":
                alarmId = opRes
                    ? AlarmConstants.CREATE_EXPORT_TASK_SUCCESS
                    : AlarmConstants.CREATE_EXPORT_TASK_FAIL;
                break;
            case "updateReportTaskWithLog":
                alarmId = opRes
                    ? AlarmConstants.MODIFY_EXPORT_TASK_SUCCESS
                    : AlarmConstants.MODIFY_EXPORT_TASK_FAIL;
                break;
            case "deleteReportTask":
                alarmId = opRes
                    ? AlarmConstants.DELETE_EXPORT_TASK_SUCCESS
                    : AlarmConstants.DELETE_EXPORT_TASK_FAIL;
                break;
            case "getReportResultFile":
                alarmId = opRes
                    ? AlarmConstants.DOWNLOAD_EXPORT_FILE_SUCCESS
                    : AlarmConstants.DOWNLOAD_EXPORT_FILE_FAIL;
                break;
            case "executeTask4Rest":
                alarmId = opRes
                    ? AlarmConstants.EXECUTE_EXPORT_TASK_SUCCESS
                    : AlarmConstants.EXECUTE_EXPORT_TASK_FAIL;
                break;
            default:
                alarmId = opRes
                    ? AlarmConstants.DELETE_EXPORT_FILE_SUCCESS
                    : AlarmConstants.DELETE_EXPORT_FILE_FAIL;
                break;
        }
        alarm.setAlmID(alarmId);
    }

    private String useSpaceReplaceComma(String text) {
        return text.replaceAll(",", " ");
    }
}
