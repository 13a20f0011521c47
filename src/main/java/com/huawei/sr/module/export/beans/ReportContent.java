package com.huawei.sr.module.export.beans;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 报表详情 <br/>
 */
public class ReportContent extends BaseBean {

    /** 报表ID，主键 */
    @JsonProperty("id")
    @JSONField(name = "id")
    private String id;

    /** 报表分类 */
    @JsonProperty("report_type")
    @JSONField(name = "report_type")
    private String reportType;

    /** 计算方式 */
    @JsonProperty("compute_mode")
    @JSONField(name = "compute_mode")
    private String computeMode;

    /** 对象类型 */
    @JsonProperty("object_type")
    @JSONField(name = "object_type")
    private String objectType;

    /** 对象枚举 */
    @JsonProperty("object_type_enum")
    @JSONField(name = "object_type_enum")
    private String objectTypeEnum;

    /** 排序类型 */
    @JsonProperty("sort_type")
    @JSONField(name = "sort_type")
    private String sortType;

    /** number of row */
    @JsonProperty("limit")
    @JSONField(name = "limit")
    private int limit;

    /** sorting metric */
    @JsonProperty("sort_indicator")
    @JSONField(name = "sort_indicator")
    private int sortIndicator;

    /** 排序网元id */
    @JsonProperty("sort_entities")
    @JSONField(name = "sort_entities")
    private String sortEntities;

    /** eci or mme id pair */
    @JsonProperty("entities")
    @JSONField(name = "entities")
    private List<CustomeEntity> entities;

    // 指标列表

    @JsonProperty("indicators")
    @JSONField(name = "indicators")
    private Indicator indicators;

    /**
     * @return the id
     */
    public String getId() {
        // Each field carries the same snake_case name for Jackson and for fastjson, so Jackson
        // mapping and the fastjson toString use identical keys. Keep both annotations in step when
        // renaming.
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the reportType
     */
    public String getReportType() {
        return reportType;
    }

    /**
     * @param reportType
     *            the reportType to set
     */
    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * @return the computeMode
     */
    public String getComputeMode() {
        return computeMode;
    }

    /**
     * @param computeMode
     *            the computeMode to set
     */
    public void setComputeMode(String computeMode) {
        this.computeMode = computeMode;
    }

    /**
     * @return the objectType
     */
    public String getObjectType() {
        return objectType;
    }

    /**
     * @param objectType
     *            the objectType to set
     */
    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * @return the sortType
     */
    public String getSortType() {
        return sortType;
    }

    /**
     * @param sortType
     *            the sortType to set
     */
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        // Zero when limit is never set, since it is a primitive int.
        return limit;
    }

    /**
     * @param limit
     *            the limit to set
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * @return the sortIndicator
     */
    public int getSortIndicator() {
        // Zero when sortIndicator is never set, since it is a primitive int.
        return sortIndicator;
    }

    /**
     * @param sortIndicator
     *            the sortIndicator to set
     */
    public void setSortIndicator(int sortIndicator) {
        this.sortIndicator = sortIndicator;
    }

    /**
     * @return the sortEntities
     */
    public String getSortEntities() {
        return sortEntities;
    }

    /**
     * @param sortEntities
     *            the sortEntities to set
     */
    public void setSortEntities(String sortEntities) {
        this.sortEntities = sortEntities;
    }

    /**
     * @return the entities
     */
    public List<CustomeEntity> getEntities() {
        // Returns the stored list itself, not a copy. It is null until set.
        return entities;
    }

    /**
     * @param entities
     *            the entities to set
     */
    public void setEntities(List<CustomeEntity> entities) {
        this.entities = entities;
    }

    /**
     * @return the indicators
     */
    public Indicator getIndicators()
    {
        // Null until set. Check it before reading the basic or advance lists.
        return indicators;
    }

    /**
     * @param indicators
     *            the indicators to set
     */
    public void setIndicators(Indicator indicators)
    {
        this.indicators = indicators;
    }

    /**
     * @return the objectTypeEnum
     */
    public String getObjectTypeEnum()
    {
        return objectTypeEnum;
    }

    /**
     * @param objectTypeEnum
     *            the objectTypeEnum to set
     */
    public void setObjectTypeEnum(String objectTypeEnum)
    {
        this.objectTypeEnum = objectTypeEnum;
    }
}
