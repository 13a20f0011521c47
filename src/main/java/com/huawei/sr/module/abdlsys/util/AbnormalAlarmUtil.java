/*
 * Stores detection alarms in the config table as JSON under DETECT_ALARM_PREFIX plus a
 * caller-given id, finds them again by key prefix, and resumes them. Each method fetches the query
 * and write beans from AppContext on every call. sendThresholdResume undoes saveAlarmData: it
 * sends the resume message, then deletes the record whose key is built from the same prefix and
 * id.
 */
package com.huawei.sr.module.abdlsys.util;

import com.alibaba.fastjson.JSON;
import com.huawei.framework.utils.AppContext;
import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.module.database.io.inf.data.IQueryData;
import com.huawei.sr.module.database.io.inf.data.IWriteData;
import com.huawei.sr.utils.AlarmUtils;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbnormalAlarmUtil {
    private static final Logger logger = LoggerFactory.getLogger(AbnormalAlarmUtil.class);
    /**
     * Every stored alarm key starts with this prefix, so the prefix query in queryAlarmDataByKey
     * only reaches records written by saveAlarmData.
     */
    public static final String DETECT_ALARM_PREFIX = "DentAlarm_";

    /**
     * 保存告警信息
     *
     * @param id 当前alarm对应的key
     * @param alarm 告警信息
     */
    public static void saveAlarmData(String id, Alarm alarm) {
        IWriteData iWriteData = AppContext.getBean(IWriteData.class);
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        String warningKey = DETECT_ALARM_PREFIX + id;
        iWriteData.writeData(iQueryData.getConfigTable(), warningKey.getBytes(StandardCharsets.UTF_8),
                JSON.toJSONString(alarm).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 查询告警信息
     *
     * @param prefixKey key前缀信息
     * @return 查询出的所有信息
     */
    public static Map<String, Alarm> queryAlarmDataByKey(String prefixKey) {
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        return iQueryData.queryAllLinesByPrefix(iQueryData.getConfigTable(), DETECT_ALARM_PREFIX + prefixKey, Alarm.class);
    }

    /**
     * 发送门限恢复告警信息
     *
     * @param key 该告警的唯一标识
     * @param alarm 告警信息类
     */
    public static void sendThresholdResume(String key, Alarm alarm) {
        // The passed Alarm is changed in place, its type set to 2 before sending, and the stored
        // record is deleted only after the send call returns.
        alarm.setAlmType(2);
        logger.info("[Abnormal Warning] Resume an alarm, alarm key {}", key);
        AlarmUtils.sendOMResumeAlarm(alarm);
        IWriteData iWriteData = AppContext.getBean(IWriteData.class);
        IQueryData iQueryData = AppContext.getBean(IQueryData.class);
        String warningKey = DETECT_ALARM_PREFIX + key;
        iWriteData.deleteData(iQueryData.getConfigTable(), warningKey.getBytes(StandardCharsets.UTF_8));
    }
}
