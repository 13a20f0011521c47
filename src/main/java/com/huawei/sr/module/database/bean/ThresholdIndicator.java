/*
 * Mutable bean for one threshold rule on a resource type and indicator. It holds a limit condition
 * and value, a recover condition and value, an enable flag, a match count and a level. When Bean
 * Validation runs, resType must be non-blank, and indicator, limitType, limitValue and
 * recoverValue must be non-null. Jackson skips the fields marked JsonIgnore. fastjson routes the
 * condition and level enums through the custom serializer classes in both directions.
 */
package com.huawei.sr.module.database.bean;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.huawei.sr.module.database.config.serializer.ConditionTypeSerializer;
import com.huawei.sr.module.database.config.serializer.LevelTypeSerializer;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 阈值规则
 *
 *
 */
public class ThresholdIndicator {
    /**
     * NotBlank rejects null, empty and whitespace-only values when the bean is validated.
     */
    @NotBlank
    private String resType;

    /**
     * Hidden from Jackson in both directions, so it must be set in code rather than taken from
     * request JSON.
     */
    @JsonIgnore
    private String resId;

    /**
     * Boxed so that a missing value stays null and is caught by NotNull, instead of silently
     * defaulting to 0.
     */
    @NotNull
    private Integer indicator;

    /**
     * The same serializer class handles both writing and reading, so the JSON it writes must be
     * something it can parse back.
     */
    @NotNull
    @JSONField(serializeUsing = ConditionTypeSerializer.class, deserializeUsing = ConditionTypeSerializer.class)
    private ConditionType limitType;

    @NotNull
    private Double limitValue;

    /**
     * Unlike limitType, this has no NotNull and is hidden from Jackson, yet recoverValue next to
     * it is still required. fastjson still handles it through the same custom serializer.
     */
    @JsonIgnore
    @JSONField(serializeUsing = ConditionTypeSerializer.class, deserializeUsing = ConditionTypeSerializer.class)
    private ConditionType recoverType;

    @NotNull
    private Double recoverValue;

    /**
     * Primitive, so when this field is absent from the input it stays false. matchTime likewise
     * stays 0.
     */
    private boolean enable;

    private int matchTime;

    /**
     * No NotNull, so a rule passes validation with level left null.
     */
    @JSONField(serializeUsing = LevelTypeSerializer.class, deserializeUsing = LevelTypeSerializer.class)
    private LevelType level;

    private boolean modified;

    @JsonIgnore
    private String groupId;

    @JsonIgnore
    private String groupName;

    private String resName;

    /**
     * resId as the user gave it, before a replication id is mapped.
     */
    @JsonIgnore
    private String restoreResId;

    /**
     * Boxed and unconstrained, so it may remain null when the input omits it.
     */
    private Integer valueUnit;

    public String getResType() {
        return resType;
    }

    public void setResType(String resType) {
        this.resType = resType;
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public Integer getIndicator() {
        return indicator;
    }

    public void setIndicator(Integer indicator) {
        this.indicator = indicator;
    }

    public ConditionType getLimitType() {
        return limitType;
    }

    public void setLimitType(ConditionType limitType) {
        this.limitType = limitType;
    }

    public Double getLimitValue() {
        return limitValue;
    }

    public void setLimitValue(Double limitValue) {
        this.limitValue = limitValue;
    }

    public ConditionType getRecoverType() {
        return recoverType;
    }

    public void setRecoverType(ConditionType recoverType) {
        this.recoverType = recoverType;
    }

    public Double getRecoverValue() {
        return recoverValue;
    }

    public void setRecoverValue(Double recoverValue) {
        this.recoverValue = recoverValue;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getMatchTime() {
        return matchTime;
    }

    public void setMatchTime(int matchTime) {
        this.matchTime = matchTime;
    }

    public LevelType getLevel() {
        return level;
    }

    public void setLevel(LevelType level) {
        this.level = level;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getRestoreResId() {
        return restoreResId;
    }

    public void setRestoreResId(String restoreResId) {
        this.restoreResId = restoreResId;
    }

    public Integer getValueUnit() {
        return valueUnit;
    }

    public void setValueUnit(Integer valueUnit) {
        this.valueUnit = valueUnit;
    }
}
