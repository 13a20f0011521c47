/*
 * Holds the two alarm ids for one operation, successId for a successful result and failedId for an
 * error code or exception.
 */
package com.huawei.sr.module.syslog;

/**
 * 成功和失败对应的告警id
 */
public class OpAlarmIdBean {
    private long successId;
    private long failedId;

    public OpAlarmIdBean(long successId, long failedId) {
        this.successId = successId;
        this.failedId = failedId;
    }

    public long getSuccessId() {
        return successId;
    }

    public void setSuccessId(long successId) {
        this.successId = successId;
    }

    public long getFailedId() {
        return failedId;
    }

    public void setFailedId(long failedId) {
        this.failedId = failedId;
    }
}
