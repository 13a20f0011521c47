package com.huawei.sr.controller.bean.request.dashboard;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.Setter;

/**
 * Request for the top (or bottom) objects of one type, sorted by one indicator.
 */
@Setter
@Getter
public class MonitorTopNPerformance {
    @JsonProperty("begin_time")
    private long beginTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("object_type")
    private String objectType;

    private Integer[] indicators;

    /**
     * Objects chosen by the user, read when the sort type asks for them.
     */
    @JsonProperty("object_list")
    private String[] resIds;

    @JsonProperty("sort_indicator")
    private int sortIndicator;

    @JsonProperty("sort_type")
    private String sortType;

    private int limit;

    @JsonProperty("compute_mode")
    private String computeMode;

    /**
     * True when the user picked a custom time range.
     */
    private boolean custom;

    /**
     * Set internally by report export, never by a request.
     */
    @JsonIgnore
    private boolean useForExport;
}
