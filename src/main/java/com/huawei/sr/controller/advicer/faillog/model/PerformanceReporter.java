/*
 * Turns a failed report-task exception into an alarm and raises it. getFaildOperationLogParam
 * builds the Alarm from the exception and its ReportTask payload, and sendFailedLog passes that
 * Alarm to AlarmUtils.
 */
package com.huawei.sr.controller.advicer.faillog.model;

import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.controller.advicer.faillog.FailedOperationLog;
import com.huawei.sr.exception.RecordableException;
import com.huawei.sr.module.export.beans.ReportTask;
import com.huawei.sr.module.export.utils.TimeUtil;
import com.huawei.sr.utils.AlarmUtils;
import com.huawei.sr.utils.HttpAccessUtils;

import java.util.Locale;

public class PerformanceReporter implements FailedOperationLog {
    @Override
    public Alarm getFaildOperationLogParam(RecordableException exception) {
        // The exception's payload must be a ReportTask, or this cast throws ClassCastException.
        ReportTask task = (ReportTask) exception.getObj();
        Alarm alarm = new Alarm();
        alarm.setAlmID(exception.getEventId());
        alarm.setAlmType(10);
        String notSetPlaceHolder = "--";
        // A schedule bound of 0 prints as "--", so begin 0 with a set end gives "-- - <end time>".
        String runTimeRange = (0L == task.getScheduleBegin() ? notSetPlaceHolder
                : TimeUtil.getDefaultTime(task.getScheduleBegin())) + " - " + (0L == task.getScheduleEnd()
                ? notSetPlaceHolder : TimeUtil.getDefaultTime(task.getScheduleEnd()));
        // Commas in the run time become spaces so the comma-separated fields keep their positions;
        // error code 255 ends the string as "0xFF".
        String params = HttpAccessUtils.getCookieToken() + "," + task.getName() + "," + task.getFormat()
                + "," + task.getFrequency() + "," + task.getRunTime().toString().replaceAll(",", " ") + "," + runTimeRange
                + "," + "0x" + Long.toHexString(exception.getErrorCode())
                .toUpperCase(Locale.ROOT);
        alarm.setAlmParam(params);
        return alarm;
    }

    @Override
    public void sendFailedLog(Alarm alarm) {
        AlarmUtils.sendAlarm(alarm);
    }
}
