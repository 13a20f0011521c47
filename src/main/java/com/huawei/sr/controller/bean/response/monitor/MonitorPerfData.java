package com.huawei.sr.controller.bean.response.monitor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.ResourceInfo;
import lombok.Getter;
import lombok.Setter;

/**
 * Points of one indicator of one object; timestamp is null when there is no data.
 */
@Setter
@Getter
public class MonitorPerfData extends ResourceInfo {
    @JsonProperty("object_type")
    private String objectType;

    private Integer indicator;

    private Long[] timestamp;

    @JsonProperty("indicator_values")
    private double[] indicatorValues;
}
