package com.huawei.sr.controller.bean.request.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

/**
 * Request for the performance of several groups of objects over one time range.
 */
@Setter
@Getter
@NoArgsConstructor
public class MonitorPerformance {
    @Valid
    @NotNull
    private List<MonitorPerRequest> objects;

    @JsonProperty("begin_time")
    private long beginTime;

    @JsonProperty("end_time")
    private long endTime;

    /**
     * "max" reads the maximum values of archived points, anything else the averages.
     */
    @JsonProperty("compute_mode")
    private String computeMode;

    public MonitorPerformance(List<MonitorPerRequest> objects, long beginTime, long endTime, String computeMode) {
        this.objects = objects;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.computeMode = computeMode;
    }
}
