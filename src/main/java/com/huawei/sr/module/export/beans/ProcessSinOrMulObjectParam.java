package com.huawei.sr.module.export.beans;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mutable parameter holder for processing single- or multi-object report data. It only stores
 * references and does no copying or validation.
 */
public class ProcessSinOrMulObjectParam
{
    
    private ReportContent reportContent;
    
    private JSONObject jsonObject;
    
    /**
     * Zero when never set, since startTime is a primitive long.
     */
    private long startTime;
    
    private Locale locale;
    
    /**
     * Statistics grouped by integer key. The getter returns the same map instance that was set.
     */
    private Map<Integer, List<StatData>> result;
    
    private List<Integer> metrics;
    
    private List<String> resIds;
    
    /**
     * Zero when never set, since resType is a primitive int.
     */
    private int resType;
    
    private boolean mergeData;
    
    // 是否是性能统计中的「多网元对比」和「指标对比」
    private boolean performance;

    /** 
     * @return 返回 resType
     */
    public int getResType()
    {
        return resType;
    }

    /** 
     * @param resType 对resType进行赋值
     */
    public void setResType(int resType)
    {
        this.resType = resType;
    }

    /** 
     * @return 返回 jsonObject
     */
    public JSONObject getJsonObject()
    {
        return jsonObject;
    }

    /** 
     * @param jsonObject 对jsonObject进行赋值
     */
    public void setJsonObject(JSONObject jsonObject)
    {
        this.jsonObject = jsonObject;
    }

    /** 
     * @return 返回 startTime
     */
    public long getStartTime()
    {
        return startTime;
    }

    /** 
     * @param startTime 对startTime进行赋值
     */
    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    /** 
     * @return 返回 locale
     */
    public Locale getLocale()
    {
        return locale;
    }

    /** 
     * @param locale 对locale进行赋值
     */
    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    /** 
     * @return 返回 result
     */
    public Map<Integer, List<StatData>> getResult()
    {
        return result;
    }

    /** 
     * @param result 对result进行赋值
     */
    public void setResult(Map<Integer, List<StatData>> result)
    {
        this.result = result;
    }

    /** 
     * @return 返回 metrics
     */
    public List<Integer> getMetrics()
    {
        return metrics;
    }

    /** 
     * @param metrics 对metrics进行赋值
     */
    public void setMetrics(List<Integer> metrics)
    {
        this.metrics = metrics;
    }

    /** 
     * @return 返回 resIds
     */
    public List<String> getResIds()
    {
        return resIds;
    }

    /** 
     * @param resIds 对resIds进行赋值
     */
    public void setResIds(List<String> resIds)
    {
        this.resIds = resIds;
    }

    /** 
     * @return 返回 mergeData
     */
    public boolean isMergeData()
    {
        return mergeData;
    }

    /** 
     * @param mergeData 对mergeData进行赋值
     */
    public void setMergeData(boolean mergeData)
    {
        this.mergeData = mergeData;
    }

    /**
     * @return 返回 performance
     */
    public boolean isPerformance()
    {
        return performance;
    }

    /**
     * @param performance 对performance进行赋值
     */
    public void setPerformance(boolean performance)
    {
        this.performance = performance;
    }

    /**
     * @return 返回 reportContent
     */
    public ReportContent getReportContent()
    {
        return reportContent;
    }

    /**
     * @param reportContent 对reportContent进行赋值
     */
    public void setReportContent(ReportContent reportContent)
    {
        this.reportContent = reportContent;
    }
    
}
