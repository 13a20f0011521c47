/*
 * Builds operation-log alarms and passes them to AlarmUtils.sendOMWriteLog. The alarm parameter is
 * a session identifier, either the caller's session id or, if that is empty, the cookie token. On
 * failure the error code follows in uppercase hex. The alarm id is a fixed success/failure pair:
 * picked by method name for sendOperationLog, and a single fixed pair for the session variant.
 */
package com.huawei.sr.utils;

import com.huawei.souththrift.alarm.Alarm;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * The toolkit util
 *
 */
public class ToolkitUtil {
    /**
     * Send operation log
     *
     * @param isSuccessOp is success operation
     * @param errorCode   the error code
     * @param method     the method name
     */
    public static void sendOperationLog(boolean isSuccessOp, long errorCode, String method) {
        Alarm alarm = new Alarm();
        // Passing null for the session makes formatAlarmPara use the cookie token.
        String paraString = formatAlarmPara(isSuccessOp, errorCode, null);
        alarm.setAlmParam(paraString);
        // A method name outside the known cases gives alarm id 0.
        long alarmId = getExportAlarmId(method, isSuccessOp);
        alarm.setAlmID(alarmId);
        AlarmUtils.sendOMWriteLog(alarm);
    }

    /**
     * send operation log by session
     *
     * @param isSuccessOp is success operation
     * @param errorCode   the error code
     * @param sessionId   the session id
     */
    public static void sendOperationLogBySession(boolean isSuccessOp, long errorCode, String sessionId) {
        Alarm alarm = new Alarm();
        String paraString = formatAlarmPara(isSuccessOp, errorCode, sessionId);
        alarm.setAlmParam(paraString);
        // Chosen only by the outcome, unlike sendOperationLog, which also depends on the method
        // name.
        long alarmId = isSuccessOp ? 35188674461726L
                : 35188674461727L;
        alarm.setAlmID(alarmId);
        AlarmUtils.sendOMWriteLog(alarm);
    }

    private static long getExportAlarmId(String methodName, boolean isSuccessOp) {
        long alarmId = 0;
        // Each case returns one id of its success/failure pair; switching on a null name throws
        // NullPointerException.
        switch (methodName) {
            case "executedHistoryFilesZip":
                alarmId = isSuccessOp ? 35188674461728L
                        : 35188674461729L;
                break;
            case "downloadHistoryFilesPackage":
                alarmId = isSuccessOp ? 35188674461730L
                        : 35188674461731L;
                break;
            default:
                break;
        }
        return alarmId;
    }

    private static String formatAlarmPara(boolean isSuccessOp, long errorCode, String sessionId) {
        StringBuilder params = new StringBuilder();
        // isEmpty treats null and "" alike, so either falls back to the cookie token.
        if (StringUtils.isEmpty(sessionId)) {
            params.append(HttpAccessUtils.getCookieToken());
        } else {
            params.append(sessionId);
        }
        // A failure with errorCode 255 appends ",0xFF"; a success appends nothing, and a negative
        // code prints as its 16-digit two's-complement hex.
        if (!isSuccessOp) {
            params.append(",").append("0x");
            params.append(Long.toHexString(errorCode).toUpperCase(Locale.ROOT));
        }
        return params.toString();
    }
}
