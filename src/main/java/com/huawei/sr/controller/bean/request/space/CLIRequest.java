/*
 * Request body for a statistics retention policy, holding duration, switch, delete flag and
 * storage pool ID. Every field is a boxed Integer, so a key missing from the JSON leaves its field
 * null rather than 0.
 */
package com.huawei.sr.controller.bean.request.space;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 设置统计信息保留策略时的请求体
 *
 */
public class CLIRequest {
    @JsonProperty("storage_duration")
    private Integer storageDuration;

    @JsonProperty("retention_switch")
    private Integer retentionSwitch;

    /**
     * Unlike the snake_case keys above, this key matches the field name exactly, and the flag is
     * an Integer rather than a boolean.
     */
    @JsonProperty("isDeletePerformanceData")
    private Integer isDeletePerformanceData;

    /**
     * The pool ID is numeric here, while PmsLunRequest keeps its pool ID as a String.
     */
    @JsonProperty("storage_pool_id")
    private Integer storagePoolId;

    public Integer getStorageDuration() {
        return storageDuration;
    }

    public void setStorageDuration(Integer storageDuration) {
        this.storageDuration = storageDuration;
    }

    public Integer getRetentionSwitch() {
        return retentionSwitch;
    }

    public void setRetentionSwitch(Integer retentionSwitch) {
        this.retentionSwitch = retentionSwitch;
    }

    public Integer getIsDeletePerformanceData() {
        return isDeletePerformanceData;
    }

    public void setIsDeletePerformanceData(Integer isDeletePerformanceData) {
        this.isDeletePerformanceData = isDeletePerformanceData;
    }

    public Integer getStoragePoolId() {
        return storagePoolId;
    }

    public void setStoragePoolId(Integer storagePoolId) {
        this.storagePoolId = storagePoolId;
    }
}
