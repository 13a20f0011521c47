/*
 * The no-arg constructor and setters let fastjson rebuild it from stored JSON; the three-argument
 * constructor sets every field at once.
 */
package com.huawei.sr.module.collect.bean;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * 数据融合进度，以fastjson存于systemConfig表(merge_data_info_/his_merge_data_info_)
 */
@Getter
@Setter
@NoArgsConstructor
public class MergeInfo {
    /**
     * 最近融合的时间点
     */
    private long lastMergeTime;

    /**
     * 连续源数据数量异常的次数
     */
    private double dataAbnormalCnt;

    /**
     * 最近几次融合的源数据数量
     */
    private List<Integer> hisSrcDataCntList;

    /**
     * Stores the given list reference as it is, with no copy and no null check.
     */
    public MergeInfo(long lastMergeTime, double dataAbnormalCnt, List<Integer> hisSrcDataCntList) {
        this.lastMergeTime = lastMergeTime;
        this.dataAbnormalCnt = dataAbnormalCnt;
        this.hisSrcDataCntList = hisSrcDataCntList;
    }
}
