package com.huawei.sr.module.export.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Metric IDs split into a basic and an advanced group. Jackson reads them from the basic and
 * advance keys. Either list is null until set.
 */
public class Indicator extends BaseBean
{
    
    // 基本指标
    @JsonProperty("basic")
    private List<Integer> basic;
    
    // 高级指标
    @JsonProperty("advance")
    private List<Integer> advance;
    
    /**
     * @return the basic
     */
    public List<Integer> getBasic()
    {
        return basic;
    }
    
    /**
     * @param basic
     *            the basic to set
     */
    public void setBasic(List<Integer> basic)
    {
        this.basic = basic;
    }
    
    /**
     * @return the advance
     */
    public List<Integer> getAdvance()
    {
        return advance;
    }
    
    /**
     * @param advance
     *            the advance to set
     */
    public void setAdvance(List<Integer> advance)
    {
        this.advance = advance;
    }
    
}
