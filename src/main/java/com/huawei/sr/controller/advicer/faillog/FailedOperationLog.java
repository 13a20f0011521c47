package com.huawei.sr.controller.advicer.faillog;

import com.huawei.souththrift.alarm.Alarm;
import com.huawei.sr.exception.RecordableException;

/**
 * 记录操作失败日志接口
 *
 */
public interface FailedOperationLog {
    /**
     * 告警及日志上报
     *
     * @param <T> 模块类型
     * @param recordableException 异常对象
     * @return 告警对象
     */
    <T> Alarm getFaildOperationLogParam(RecordableException recordableException);

    /**
     * 发送告警及日志
     *
     * @param alarm 告警
     */
    void sendFailedLog(Alarm alarm);
}
