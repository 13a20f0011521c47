package com.huawei.sr.controller.bean.request.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

/**
 *
 * Request for the real-time performance of monitored objects shown on the front end, consisting of the object
 * type, the indicators to query and the IDs of the objects to display.
 *
 */
public class RealtimeMonitorPerformance {
    /**
     * Must be non-blank when validated; bound to the JSON key object_type.
     */
    @NotBlank
    @JsonProperty("object_type")
    private String objectType;
    /**
     * Has no constraint, so it may be null or empty.
     */
    private Integer[] indicators;
    /**
     * Bound to the JSON key object_list, not ids.
     */
    @JsonProperty("object_list")
    private String[] ids;

    public RealtimeMonitorPerformance() {
    }

    /**
     * Stores the array references as given. Later changes by the caller show through, and the
     * getters return the same arrays.
     */
    public RealtimeMonitorPerformance(String objectType, Integer[] indicators, String[] ids) {
        this.objectType = objectType;
        this.ids = ids;
        this.indicators = indicators;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setIndicators(Integer[] indicators) {
        this.indicators = indicators;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String[] getIds() {
        return ids;
    }

    public Integer[] getIndicators() {
        return indicators;
    }

    public void setIds(String[] ids) {
        this.ids = ids;
    }
}
