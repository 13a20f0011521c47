/*
 * Request body for the top-N PUT: fastjson serializes each field under the key named in its
 * JSONField annotation, so renaming a Java field leaves the JSON key unchanged, while changing an
 * annotation changes the payload. RecoveryObserverTopNData.update fills type and indicator into
 * both the plain and condition fields and sets objList, leaving conditionObjList unset.
 */
package com.huawei.sr.module.recovery.bean;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * PUT URL用于构建查询条件中的指标内容
 *
 */
public class TopNSearch {
    /**
     * 查询topN挑选的UT列表ID
     */
    @JSONField(name = "CMO_TOP_OBJ_TYPE_ID")
    private int type;

    /**
     * 查询topN指标
     */
    @JSONField(name = "CMO_TOP_OBJ_INDICATOR")
    private String indicator;

    /**
     * 查询topN的挑选条件
     */
    @JSONField(name = "CMO_TOP_OBJ_OBJLIST")
    private String objList;

    /**
     * 查询topN条件时挑选的UT列表ID
     */
    @JSONField(name = "CMO_CONDITION_TOP_OBJ_TYPE_ID")
    private int conditionType;

    /**
     * 查询topN条件时挑选的指标
     */
    @JSONField(name = "CMO_CONDITION_TOP_OBJ_INDICATOR")
    private String conditionIndicator;

    /**
     * 查询topN条件时挑选的查询列表条件
     */
    @JSONField(name = "CMO_CONDITION_TOP_OBJ_OBJLIST")
    private String conditionObjList;

    /**
     * Int fields default to 0 and are serialized as 0 when never set.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIndicator() {
        return indicator;
    }

    public void setIndicator(String indicator) {
        this.indicator = indicator;
    }

    public String getObjList() {
        return objList;
    }

    public void setObjList(String objList) {
        this.objList = objList;
    }

    public int getConditionType() {
        return conditionType;
    }

    public void setConditionType(int conditionType) {
        this.conditionType = conditionType;
    }

    public String getConditionIndicator() {
        return conditionIndicator;
    }

    public void setConditionIndicator(String conditionIndicator) {
        this.conditionIndicator = conditionIndicator;
    }

    /**
     * Stays null unless set; the PUT in RecoveryObserverTopNData serializes a null string as an
     * empty string.
     */
    public String getConditionObjList() {
        return conditionObjList;
    }

    public void setConditionObjList(String conditionObjList) {
        this.conditionObjList = conditionObjList;
    }
}
