/*
 * Extends ResourceInfo with total IOPS, average IO response time, block bandwidth and an object
 * type. Jackson binds each field to the snake_case JSON key in its annotation, so serialized and
 * parsed JSON use those keys rather than the Java field names. Fields never set stay at 0.0, or
 * null for objectType.
 */
package com.huawei.sr.module.capacity.collect.bean;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.sr.controller.bean.ResourceInfo;

/**
 * 读取数据库数据
 * 
 */
public class PerfDataInfo extends ResourceInfo
{
    /**
     * A JSON document without this key leaves the field at 0.0, which cannot be told apart from a
     * real zero reading.
     */
    @JsonProperty("total_iops")
    private double totalIOPS;

    @JsonProperty("avg_io_response_time")
    private double avgIOResTime;

    @JsonProperty("block_bandwidth")
    private double blockBandwidth;

    /**
     * Kept as a string, unlike the numeric metrics; it is null until set.
     */
    @JsonProperty("object_type")
    private String objectType;

    /**
     * 类属性totalIOPS的get方法
     * 
     * @return totalIOPS
     */
    public double getTotalIOPS()
    {
        return totalIOPS;
    }

    /**
     * 类属性totalIOPS的set方法
     * 
     * @param totalIOPS totalIOPS
     */
    public void setTotalIOPS(double totalIOPS)
    {
        this.totalIOPS = totalIOPS;
    }

    /**
     * 类属性avgIOResTime的get方法
     * 
     * @return avgIOResTime
     */
    public double getAvgIOResTime()
    {
        return avgIOResTime;
    }

    /**
     * 类属性avgIOResTime的set方法
     * 
     * @param avgIOResTime avgIOResTime
     */
    public void setAvgIOResTime(double avgIOResTime)
    {
        this.avgIOResTime = avgIOResTime;
    }

    /**
     * 类属性blockBandwidth的get方法
     * 
     * @return blockBandwidth
     */
    public double getBlockBandwidth()
    {
        return blockBandwidth;
    }

    /**
     * 类属性blockBandwidth的set方法
     * 
     * @param blockBandwidth blockBandwidth
     */
    public void setBlockBandwidth(double blockBandwidth)
    {
        this.blockBandwidth = blockBandwidth;
    }

    /**
     * 类属性objectType的get方法
     * 
     * @return objectType
     */
    public String getObjectType()
    {
        return objectType;
    }

    /**
     * 类属性objectType的set方法
     * 
     * @param objectType objectType
     */
    public void setObjectType(String objectType)
    {
        this.objectType = objectType;
    }
}
