/*
 * Each field carries the same name for Jackson and for fastjson, so either library writes and
 * reads identical snake_case keys.
 */
package com.huawei.sr.controller.bean.response.perf;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * Latest values of the requested indicators of one object; timestamp in seconds.
 */
@Setter
@Getter
public class PerformanceData {
    @JsonProperty("timestamp")
    @JSONField(name = "timestamp")
    private long timestamp;

    @JsonProperty("object_id")
    @JSONField(name = "object_id")
    private String objectId;

    @JsonProperty("indicators")
    @JSONField(name = "indicators")
    private Integer[] indicators;

    /**
     * The boxed Double element type lets a single entry be null, which a double[] could not hold.
     */
    @JsonProperty("indicator_values")
    @JSONField(name = "indicator_values")
    private Double[] indicatorValues;
}
