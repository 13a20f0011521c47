package com.huawei.sr.controller.bean.request.chart;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.ResourceInfo;

import java.util.List;

/**
 * 性能图表实体
 */
public class Chart extends ResourceInfo {
    /**
     * Keys are snake_case through JsonProperty. Limit, entities, indicators and checked have no
     * annotation, so Jackson uses those names as they are.
     */
    @JsonProperty("time_segments")
    private String timeSegments;

    /**
     * Begin and end are primitive longs, so a missing key leaves 0, which cannot be told apart
     * from an explicit 0. Nothing here checks that begin comes before end.
     */
    @JsonProperty("begin_time")
    private long beginTime;

    @JsonProperty("end_time")
    private long endTime;

    @JsonProperty("object_type")
    private String objectType;

    @JsonProperty("object_type_id")
    private String objectTypeId;

    @JsonProperty("sort_type")
    private String sortType;

    /**
     * The JSON key is "limit", and it stays 0 when absent.
     */
    private int limit;

    /**
     * This is an int, so it stays 0 when the key is absent.
     */
    @JsonProperty("sort_indicator")
    private int sortIndicator;

    @JsonProperty("compute_mode")
    private String computeMode;

    /**
     * This stays null when the key is absent, so callers must check before iterating.
     */
    private List<Entities> entities;

    private Indicators indicators;

    @JsonProperty("generation_mode")
    private String generationMode;

    /**
     * The getter is getChecked rather than isChecked, but Jackson still maps it to the key
     * "checked". The value stays false when absent.
     */
    private boolean checked;

    /**
     * Jackson never reads or writes this field, so it only holds what code sets through the
     * setter.
     */
    @JsonIgnore
    private long timestamp;

    /**
     * set TimeSegments
     *
     * @param timeSegments timeSegments
     */
    public void setTimeSegments(String timeSegments) {
        this.timeSegments = timeSegments;
    }

    /**
     * get TimeSegments
     *
     * @return TimeSegments
     */
    public String getTimeSegments() {
        return this.timeSegments;
    }

    /**
     * set BeginTime
     *
     * @param beginTime beginTime
     */
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * get BeginTime
     *
     * @return BeginTime
     */
    public long getBeginTime() {
        return this.beginTime;
    }

    /**
     * set EndTime
     *
     * @param endTime endTime
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * get EndTime
     *
     * @return EndTime
     */
    public long getEndTime() {
        return this.endTime;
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
     * get ObjectType
     *
     * @return ObjectType
     */
    public String getObjectType() {
        return this.objectType;
    }

    /**
     * get ObjectTypeId
     *
     * @return ObjectTypeId
     */
    public String getObjectTypeId() {
        return objectTypeId;
    }

    /**
     * set ObjectTypeId
     *
     * @param objectTypeId objectTypeId
     */
    public void setObjectTypeId(String objectTypeId) {
        this.objectTypeId = objectTypeId;
    }

    /**
     * set SortType
     *
     * @param sortType sortType
     */
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    /**
     * get SortType
     *
     * @return SortType
     */
    public String getSortType() {
        return this.sortType;
    }

    /**
     * set Limit
     *
     * @param limit limit
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * get Limit
     *
     * @return Limit
     */
    public int getLimit() {
        return this.limit;
    }

    /**
     * set SortIndicator
     *
     * @param sortIndicator sortIndicator
     */
    public void setSortIndicator(int sortIndicator) {
        this.sortIndicator = sortIndicator;
    }

    /**
     * get SortIndicator
     *
     * @return SortIndicator
     */
    public int getSortIndicator() {
        return this.sortIndicator;
    }

    /**
     * set ComputeMode
     *
     * @param computeMode computeMode
     */
    public void setComputeMode(String computeMode) {
        this.computeMode = computeMode;
    }

    /**
     * get ComputeMode
     *
     * @return ComputeMode
     */
    public String getComputeMode() {
        return this.computeMode;
    }

    /**
     * set Entities
     *
     * @param entities entities
     */
    public void setEntities(List<Entities> entities) {
        // The caller's list is stored by reference, so later changes to it show up here.
        this.entities = entities;
    }

    /**
     * get Entities
     *
     * @return Entities
     */
    public List<Entities> getEntities() {
        return this.entities;
    }

    /**
     * set Indicators
     *
     * @param indicators indicators
     */
    public void setIndicators(Indicators indicators) {
        // Stored by reference, like entities.
        this.indicators = indicators;
    }

    /**
     * get Indicators
     *
     * @return Indicators
     */
    public Indicators getIndicators() {
        return this.indicators;
    }

    /**
     * set GenerationMode
     *
     * @param generationMode generationMode
     */
    public void setGenerationMode(String generationMode) {
        this.generationMode = generationMode;
    }

    /**
     * get GenerationMode
     *
     * @return GenerationMode
     */
    public String getGenerationMode() {
        return this.generationMode;
    }

    /**
     * set Checked
     *
     * @param checked checked
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * get Checked
     *
     * @return Checked
     */
    public boolean getChecked() {
        return this.checked;
    }

    /**
     * get Timestamp
     *
     * @return Timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * set Timestamp
     *
     * @param timestamp timestamp
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
