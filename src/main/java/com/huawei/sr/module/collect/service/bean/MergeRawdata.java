package com.huawei.sr.module.collect.service.bean;

/**
 * 一个对象一个时间点待融合的原始数据，按指标顺序排列，-1表示无值
 */
public class MergeRawdata {
    private final long[] data;

    public MergeRawdata(long[] data) {
        this.data = data;
    }

    /**
     * Returns the array itself; callers rescale values in place.
     */
    public long[] getData() {
        return data;
    }
}
