/*
 * Carries one LUN's settings and capacity figures in the snake_case shape Jackson reads and
 * writes, and CcdbUtil copies part of it to and from CcdbInfo. Identifiers are held as strings
 * here, while CcdbInfo holds them as ints.
 */
package com.huawei.sr.module.communal.space.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.StringUtils;

public class PmsLunInfo {
    /**
     * Has no JsonProperty, so Jackson names it selected from the isSelected accessor.
     */
    private boolean selected;

    @JsonProperty("store_duration")
    private int storeDuration;

    @JsonProperty("pool_id")
    private String poolId;

    @JsonProperty("lun_name")
    private String lunName;

    @JsonProperty("lun_id")
    private String lunId;

    @JsonProperty("progress")
    private int progress;

    @JsonProperty("lun_capacity")
    private double lunCapacity;

    @JsonProperty("available_lun_capacity")
    private double availableLunCapacity;

    /**
     * A boxed Integer, so an absent value stays null rather than 0; CcdbUtil unboxes it into an
     * int, which needs a non-null value.
     */
    @JsonProperty("retention_switch")
    private Integer retentionSwitch;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getStoreDuration() {
        return storeDuration;
    }

    public void setStoreDuration(int storeDuration) {
        this.storeDuration = storeDuration;
    }

    public String getPoolId() {
        return poolId;
    }

    public void setPoolId(String poolId) {
        this.poolId = poolId;
    }

    public String getLunName() {
        return lunName;
    }

    public void setLunName(String lunName) {
        this.lunName = lunName;
    }

    public String getLunId() {
        return lunId;
    }

    public void setLunId(String lunId) {
        this.lunId = lunId;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public double getLunCapacity() {
        return lunCapacity;
    }

    public void setLunCapacity(double lunCapacity) {
        this.lunCapacity = lunCapacity;
    }

    public double getAvailableLunCapacity() {
        return availableLunCapacity;
    }

    public void setAvailableLunCapacity(double availableLunCapacity) {
        this.availableLunCapacity = availableLunCapacity;
    }

    public Integer getRetentionSwitch() {
        return retentionSwitch;
    }

    public void setRetentionSwitch(Integer retentionSwitch) {
        this.retentionSwitch = retentionSwitch;
    }

    /**
     * JsonIgnore keeps this derived flag out of the JSON.
     */
    @JsonIgnore
    public boolean isExist() {
        // True only for a non-blank id: null, empty or whitespace-only such as "  " give false,
        // while "12" gives true.
        return StringUtils.isNotBlank(lunId);
    }
}
