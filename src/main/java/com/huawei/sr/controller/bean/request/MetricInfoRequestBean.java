package com.huawei.sr.controller.bean.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.request.dashboard.MonitorPerRequest;
import lombok.Getter;
import lombok.Setter;

/**
 * Capacity data request: time range and the objects and indicators to read.
 */
@Setter
@Getter
public class MetricInfoRequestBean {
    @JsonProperty("start_time")
    private long startTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("metric_info")
    private MonitorPerRequest metricInfo;
}
