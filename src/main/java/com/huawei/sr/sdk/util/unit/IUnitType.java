package com.huawei.sr.sdk.util.unit;

/**
 * 转换除去单位
 *
 */
public interface IUnitType {

    /**
     * get unit
     *
     * @return unit
     */
    long getUnit();

    /**
     * is need grouping
     *
     * @return isgrouped
     */
    boolean isGroupingUsed();

    /**
     * set group used
     *
     * @param groupUsed userd
     */
    void setGroupingUsed(boolean groupUsed);
}
