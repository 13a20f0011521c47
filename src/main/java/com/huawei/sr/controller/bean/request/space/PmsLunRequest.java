/*
 * Request body for a LUN statistics retention policy: duration, pool ID and name, switch, a
 * delete-data flag and the caller's session ID. Values are stored as given, with no checks.
 */
package com.huawei.sr.controller.bean.request.space;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 设置lun统计信息保留策略时的请求体
 *
 */
public class PmsLunRequest {
    /**
     * The key is "store_duration", not the "storage_duration" used by CLIRequest.
     */
    @JsonProperty("store_duration")
    private Integer storeDuration;

    @JsonProperty("pool_id")
    private String poolId;

    @JsonProperty("pool_name")
    private String poolName;

    @JsonProperty("retention_switch")
    private Integer retentionSwitch;

    /**
     * A primitive boolean that starts false, so a request without this key means false; the key
     * keeps the spelling "isDeletePerformaceData".
     */
    @JsonProperty("isDeletePerformaceData")
    private boolean deletePerformaceData = false;

    /**
     * 前端登陆后用户的会话
     */
    private String sessionId;

    public Integer getStoreDuration() {
        return storeDuration;
    }

    public void setStoreDuration(Integer storeDuration) {
        this.storeDuration = storeDuration;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    /**
     * The getter uses the "is" prefix because the field is a primitive boolean.
     */
    public boolean isDeletePerformaceData() {
        return deletePerformaceData;
    }

    public void setDeletePerformaceData(boolean deletePerformaceData) {
        this.deletePerformaceData = deletePerformaceData;
    }

    public Integer getRetentionSwitch() {
        return retentionSwitch;
    }

    public void setRetentionSwitch(Integer retentionSwitch) {
        this.retentionSwitch = retentionSwitch;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
