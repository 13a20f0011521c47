package com.huawei.sr.controller.bean.response.perf;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.ResourceInfo;
import lombok.Getter;
import lombok.Setter;

/**
 * Latest capacity of one object and the forecast time until it is 80 % and 100 % used.
 */
@Setter
@Getter
public class CapDataInfo extends ResourceInfo {
    @JsonProperty("object_type")
    private String objectType;

    @JsonProperty("total_capacity")
    private double totalCapacity;

    @JsonProperty("used_capacity")
    private double usedCapacity;

    @JsonProperty("free_capacity")
    private double freeCapacity;

    @JsonProperty("time_full_80")
    private String timeFull80;

    @JsonProperty("time_full_100")
    private String timeFull100;
}
