/*
 * Holds three arrays: total capacity, used capacity and timestamps. The constructor stores the
 * caller's array references directly and the getters hand the same references back, so any change
 * through one reference is visible to every holder.
 */
package com.huawei.sr.module.capacity.collect.bean;

/**
 * 读取库数据类
 * 
 */
public class CapDataToPredict
{
    private double[] totalCap;
    private double[] usedCap;
    private Long[] timeStamp;

    /**
     * CapDataToPredict类的构造方法
     * 
     * @param totalCap 总容量
     * @param usedCap 使用量容量
     * @param timeStamp 时间戳
     */
    public CapDataToPredict(double[] totalCap, double[] usedCap, Long[] timeStamp)
    {
        this.totalCap = totalCap;
        this.usedCap = usedCap;
        this.timeStamp = timeStamp;
    }

    /**
     * 类属性totalCap的get方法
     * 
     * @return totalCap
     */
    public double[] getTotalCap()
    {
        return totalCap;
    }

    public double[] getUsedCap()
    {
        return usedCap;
    }

    public Long[] getTimeStamp()
    {
        return timeStamp;
    }
}
