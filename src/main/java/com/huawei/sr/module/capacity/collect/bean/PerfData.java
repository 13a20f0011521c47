package com.huawei.sr.module.capacity.collect.bean;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 读取数据库数据
 * 
 */
public class PerfData
{
    /**
     * The JSON key comes from the annotation, not the field name. Renaming the field leaves the
     * key unchanged, while changing the annotation breaks matching with the stored data.
     */
    @JsonProperty("timestamp")
    private long timeStamp;

    @JsonProperty("total_iops")
    private double totalIOPS;

    @JsonProperty("avg_io_response_time")
    private double avgIOResTime;

    @JsonProperty("block_bandwidth")
    private double blockBandwidth;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the annotated
     * fields.
     */
    public PerfData()
    {
    }

    /**
     * PerfData的全参构造方法
     * 
     * @param timeStamp 时间戳
     * @param totalIOPS 总IOPS
     * @param avgIOResTime 平均IO相应时延
     * @param blockBandwidth 总带宽
     */
    public PerfData(long timeStamp, double totalIOPS, double avgIOResTime, double blockBandwidth)
    {
        // All fields are primitives, so a key missing from the JSON leaves 0 rather than null. A
        // missing value can't be told apart from a real zero.
        this.timeStamp = timeStamp;
        this.totalIOPS = totalIOPS;
        this.avgIOResTime = avgIOResTime;
        this.blockBandwidth = blockBandwidth;
    }

    /**
     * 类属性timeStamp的get方法
     * 
     * @return timeStamp
     */
    public long getTimeStamp()
    {
        return timeStamp;
    }

    /**
     * 类属性timeStamp的set方法
     * 
     * @param timeStamp timeStamp
     */
    public void setTimeStamp(long timeStamp)
    {
        this.timeStamp = timeStamp;
    }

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
}
