/*
 * Carries one resource's capacity series for Jackson output. It holds the inherited id and name,
 * plus an object type, a list of past samples and a list of forecast samples, each under a
 * snake_case key. The constructor fills all five fields at once, and the setters replace single
 * fields afterwards.
 */
package com.huawei.sr.controller.bean.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.ResourceInfo;

import java.util.List;

public class CapPredictData extends ResourceInfo {
    @JsonProperty("object_type")
    private String objectType;

    @JsonProperty("existing_data")
    private List<CapData> pastDatas;

    @JsonProperty("forecast_data")
    private List<CapData> predictDatas;

    /**
     * Both lists are stored as the caller passes them, without copying, so later changes to them
     * show up when the object is serialized.
     */
    public CapPredictData(String id, String name, String objectType, List<CapData> pastDatas,
        List<CapData> predictDatas) {
        this.id = id;
        this.name = name;
        this.objectType = objectType;
        this.pastDatas = pastDatas;
        this.predictDatas = predictDatas;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public List<CapData> getPastDatas() {
        return pastDatas;
    }

    public void setPastDatas(List<CapData> pastDatas) {
        this.pastDatas = pastDatas;
    }

    public List<CapData> getPredictDatas() {
        return predictDatas;
    }

    public void setPredictDatas(List<CapData> predictDatas) {
        this.predictDatas = predictDatas;
    }
}
