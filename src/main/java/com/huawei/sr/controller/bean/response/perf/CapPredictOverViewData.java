/*
 * Lists capacity entries under object_info with an update_time stamp for Jackson output, and
 * Lombok supplies the accessors.
 */
package com.huawei.sr.controller.bean.response.perf;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Capacity prediction overview data entity.
 */
@Setter
@Getter
public class CapPredictOverViewData {
    @JsonProperty("object_info")
    private List<CapDataInfo> objectInfo;

    @JsonProperty("update_time")
    private long updateTime;

    /**
     * Leaves objectInfo null and updateTime zero until the setters fill them.
     */
    public CapPredictOverViewData() {
    }

    public CapPredictOverViewData(List<CapDataInfo> capDataInfos, long updateTime) {
        this.objectInfo = capDataInfos;
        this.updateTime = updateTime;
    }
}
