/*
 * Mutable holder for a collection period, the timestamp of the latest collected file and a flag
 * for whether the data is raw. The constructor sets all three, and each field has a plain getter
 * and setter.
 */
package com.huawei.sr.module.collect.service.bean;

/**
 * 采集信息实时数据容器
 *
 */
public class RealCollectInfoBean {
    /**
     * 构造函数
     *
     * @param collectPeriod 当前的采集周期
     * @param lastFileTime  当前最新的文件采集时间戳
     * @param isReal        是否为原始数据
     */
    public RealCollectInfoBean(long collectPeriod, long lastFileTime, boolean isReal) {
        this.collectPeriod = collectPeriod;
        this.lastFileTime = lastFileTime;
        this.isReal = isReal;
    }

    public long getCollectPeriod() {
        return collectPeriod;
    }

    /**
     * Takes an int while the field is long, so the value widens on assignment.
     */
    public void setCollectPeriod(int collectPeriod) {
        this.collectPeriod = collectPeriod;
    }

    public boolean isReal() {
        return isReal;
    }

    public void setReal(boolean real) {
        isReal = real;
    }

    public long getLastFileTime() {
        return lastFileTime;
    }

    public void setLastFileTime(long lastFileTime) {
        this.lastFileTime = lastFileTime;
    }

    /**
     * The true default is always overwritten, since the only constructor assigns isReal.
     */
    private boolean isReal = true;

    private long collectPeriod;

    private long lastFileTime;

}
