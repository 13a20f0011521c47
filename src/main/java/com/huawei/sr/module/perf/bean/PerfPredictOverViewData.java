/*
 * Summary payload pairing a list of PerfDataInfo entries with an update time, serialized by
 * Jackson as object_info and update_time.
 */
package com.huawei.sr.module.perf.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.module.capacity.collect.bean.PerfDataInfo;

import java.util.List;

/**
 * 性能预测概览信息
 *
 */
public class PerfPredictOverViewData {
    @JsonProperty("object_info")
    private List<PerfDataInfo> objectInfo;

    @JsonProperty("update_time")
    private long updateTime;

    /**
     * Lets Jackson build an instance when reading JSON; until set, objectInfo is null and
     * updateTime is 0.
     */
    public PerfPredictOverViewData() {
    }

    public PerfPredictOverViewData(List<PerfDataInfo> perfDataInfos, long updateTime) {
        this.objectInfo = perfDataInfos;
        this.updateTime = updateTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public List<PerfDataInfo> getObjectInfo() {
        return objectInfo;
    }

    public void setObjectInfo(List<PerfDataInfo> objectInfo) {
        this.objectInfo = objectInfo;
    }
}
