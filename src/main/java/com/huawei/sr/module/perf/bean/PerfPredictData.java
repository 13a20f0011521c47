/*
 * Carries one object's performance prediction for JSON output: its inherited id and name, an
 * object type, and two lists of PerfData, one for existing samples and one for forecast samples.
 * Jackson maps the fields to snake_case keys through the annotations.
 */
package com.huawei.sr.module.perf.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.ResourceInfo;
import com.huawei.sr.module.capacity.collect.bean.PerfData;

import java.util.List;

/**
 * 性能预测数据
 *
 */
public class PerfPredictData extends ResourceInfo {
    @JsonProperty("object_type")
    private String objectType;

    @JsonProperty("existing_data")
    private List<PerfData> pastDatas;

    @JsonProperty("forecast_data")
    private List<PerfData> predictDatas;

    /**
     * Sets the id and name fields inherited from ResourceInfo directly, and stores both lists by
     * reference.
     */
    public PerfPredictData(String id, String name, String objectType, List<PerfData> pastDatas,
            List<PerfData> predictDatas) {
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

    public List<PerfData> getPastDatas() {
        return pastDatas;
    }

    public void setPastDatas(List<PerfData> pastDatas) {
        this.pastDatas = pastDatas;
    }

    public List<PerfData> getPredictDatas() {
        return predictDatas;
    }

    public void setPredictDatas(List<PerfData> predictDatas) {
        this.predictDatas = predictDatas;
    }
}
