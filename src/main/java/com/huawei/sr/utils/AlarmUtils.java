/*
 * Sends Alarm objects to a local Thrift alarm service. Each of the four typed senders sets the
 * alarm type code on the caller's object, changing it in place, and then passes it to sendAlarm.
 * sendAlarm opens a connection, sends and closes it. Send failures are logged and not rethrown, so
 * callers never learn that a send failed.
 */
package com.huawei.sr.utils;

import com.huawei.souththrift.alarm.Alarm;
import com.huawei.souththrift.alarm.AlarmService;
import com.huawei.souththrift.south.client.ThriftClient;
import com.huawei.souththrift.south.client.ThriftClientException;

import org.apache.thrift.TException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述: 发送告警工具类
 *
 */
public class AlarmUtils {
    private static final Logger logger = LoggerFactory.getLogger(AlarmUtils.class);

    // 告警服务的ip地址
    private static final String ALARM_THIRIFT_IP = "127.0.0.1";

    // 告警服务的端口号
    private static final int ALARM_THIRIFT_PORT = 21500;

    /**
     * 发送thrift服务告警
     *
     * @param alm 告警消息
     */
    public static void sendAlarm(Alarm alm) {
        // A new client is built on every call, so no connection is shared between calls or
        // threads.
        ThriftClient sendAlarmThriftClient = new ThriftClient(ALARM_THIRIFT_IP, ALARM_THIRIFT_PORT,
                AlarmService.Client.class);
        try {
            AlarmService.Client client = sendAlarmThriftClient.open();
            // send_sendAlarm only writes the request. No reply is read, so the service's result is
            // never checked.
            client.send_sendAlarm(alm);
        } catch (TException | ThriftClientException e) {
            logger.error(e.getMessage());
        } finally {
            // Runs on success and on failure, so no connection outlives the call.
            sendAlarmThriftClient.close();
        }
    }

    /**
     * 发送含有Token的操作日志
     *
     * @param alm 自动任务生成的operateLog的操作日志
     */
    public static void sendOMWriteLog(Alarm alm) {
        alm.setAlmType(AlarmConstants.ALM_ALARM_TYPE_OPERTAION_WITH_TOKEN);
        sendAlarm(alm);
    }

    /**
     * 发送自动任务执行带有taskId的操作日志
     *
     * @param alm 自动任务生成的operateLog的操作日志
     */
    public static void sendOMTaskLog(Alarm alm) {
        alm.setAlmType(AlarmConstants.ALM_TYPE_OPERATION);
        sendAlarm(alm);
    }

    /**
     * 发送恢复告警
     *
     * @param alm 告警信息中所包含的事件告警对象
     */
    public static void sendOMResumeAlarm(Alarm alm) {
        alm.setAlmType(AlarmConstants.ALM_ALARM_TYPE_RESUME);
        sendAlarm(alm);
    }

    /**
     * 发送故障告警
     *
     * @param alm 告警信息中所包含的故障告警对象
     */
    public static void sendOMAlarm(Alarm alm) {
        alm.setAlmType(AlarmConstants.ALM_ALARM_TYPE_FAULT);
        sendAlarm(alm);
    }
}
