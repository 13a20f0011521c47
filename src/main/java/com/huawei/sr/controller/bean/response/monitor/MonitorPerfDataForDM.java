package com.huawei.sr.controller.bean.response.monitor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.ResourceInfo;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * Points of one indicator of one object as sent to the front end; gaps are "-".
 */
@Setter
@Getter
public class MonitorPerfDataForDM extends ResourceInfo {
    @JsonProperty("object_type")
    private String objectType;

    private Integer indicator;

    private List<Long> timestamp;

    @JsonProperty("indicator_values")
    private List<String> indicatorValues;
}
