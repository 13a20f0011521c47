/*
 * Holds one prediction request: resource type, resource ID, mode, KPI and a data string.
 * getDataToPredict serializes all five with fastjson under fixed keys and wraps the resulting JSON
 * in single quotes. getCapDataToPredict returns only the raw data string. The three-argument
 * constructor leaves mode and kpi null.
 */
package com.huawei.sr.module.capacity.collect.bean;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 读取预测库输出数据
 * 
 */
public class PredictOutput
{
    /**
     * resType
     */
    private String resType;

    /**
     * resId
     */
    private String resId;

    /**
     * mode
     */
    private String mode;

    /**
     * KPI
     */
    private String kpi;

    /**
     * 待预测的数据
     */
    private String dataToPredict;

    /**
     * mode and kpi remain null, so getDataToPredict puts null values for "predMode" and "kpi" into
     * its map; fastjson's default serialization leaves out null map values.
     */
    public PredictOutput(String resType, String resId, String dataToPredict)
    {
        this.resType = resType;
        this.resId = resId;
        this.dataToPredict = dataToPredict;
    }

    public PredictOutput(String resType, String resId, String mode, String kpi, String dataToPredict)
    {
        this.resType = resType;
        this.resId = resId;
        this.mode = mode;
        this.kpi = kpi;
        this.dataToPredict = dataToPredict;
    }

    public String getResType()
    {
        return resType;
    }

    public void setResType(String resType)
    {
        this.resType = resType;
    }

    public String getResId()
    {
        return resId;
    }

    public void setResId(String resId)
    {
        this.resId = resId;
    }

    /**
     * 将预测参数拼装为JSON字符串，并用单引号包裹
     * 
     * @return 单引号包裹的JSON字符串
     */
    public String getDataToPredict()
    {
        // Builds a map from the five fixed keys to the current field values; it is rebuilt on
        // every call, so setters take effect on the next call.
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put(packageSlant("objectID"), packageSlant(resType));
        resultMap.put(packageSlant("instanceID"), packageSlant(resId));
        resultMap.put(packageSlant("kpi"), packageSlant(kpi));
        resultMap.put(packageSlant("predMode"), packageSlant(mode));
        resultMap.put(packageSlant("data"), packageSlant(dataToPredict));
        // Example: resId "0" and data "x" give a string that starts and ends with a single quote
        // and contains "instanceID":"0" and "data":"x".
        return packageSl(JSONObject.toJSONString(resultMap));
    }

    public String getCapDataToPredict()
    {
        return dataToPredict;
    }

    /**
     * Adds one single quote on each side and changes nothing else, e.g. {} becomes '{}'.
     */
    private String packageSl(String str)
    {
        return "'" + str + "'";
    }

    /**
     * Returns its argument unchanged, so keys and values, including null, enter the map exactly as
     * given.
     */
    private String packageSlant(String str)
    {
        return str;
    }

    /**
     * Replaces the raw string that both getDataToPredict and getCapDataToPredict read.
     */
    public void setDataToPredict(String dataToPredict)
    {
        this.dataToPredict = dataToPredict;
    }

    /**
     * 类属性mode的get方法
     * 
     * @return mode
     */
    public String getMode()
    {
        return mode;
    }

    /**
     * 类属性mode的set方法
     * 
     * @param mode mode
     */
    public void setMode(String mode)
    {
        this.mode = mode;
    }

    /**
     * 类属性kpi的get方法
     * 
     * @return kpi
     */
    public String getKpi()
    {
        return kpi;
    }

    /**
     * 类属性kpi的set方法
     * 
     * @param kpi kpi
     */
    public void setKpi(String kpi)
    {
        this.kpi = kpi;
    }
}
