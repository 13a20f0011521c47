package com.huawei.sr.controller.bean.request.dashboard;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * MonitorPerRequest
 */
public class MonitorPerRequest {
    /**
     * NotBlank rejects null, empty and whitespace-only values, but only when the bean is
     * validated.
     */
    @NotBlank
    @JsonProperty("object_type")
    private String objectType;

    /**
     * NotNull accepts an empty array and does not check elements, so nulls inside it pass.
     */
    @NotNull
    private Integer[] indicators;

    /**
     * With no JsonProperty, the JSON keys are "indicators" and "ids".
     */
    @NotNull
    private String[] ids;

    /**
     * constructor
     */
    public MonitorPerRequest() {
    }

    /**
     * constructor
     *
     * @param objectType objectType
     * @param indicators indicators
     * @param ids ids
     */
    public MonitorPerRequest(String objectType, Integer[] indicators, String[] ids) {
        // The constructor runs no validation and keeps the caller's arrays by reference.
        this.objectType = objectType;
        this.ids = ids;
        this.indicators = indicators;
    }

    /**
     * get ObjectType
     *
     * @return ObjectType
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * set ObjectType
     *
     * @param objectType objectType
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * get Indicators
     *
     * @return Indicators
     */
    public Integer[] getIndicators() {
        return indicators;
    }

    /**
     * set Indicators
     *
     * @param indicators indicators
     */
    public void setIndicators(Integer[] indicators) {
        this.indicators = indicators;
    }

    /**
     * get Ids
     *
     * @return Ids
     */
    public String[] getIds() {
        return ids;
    }

    /**
     * set Ids
     *
     * @param ids ids
     */
    public void setIds(String[] ids) {
        this.ids = ids;
    }
}
