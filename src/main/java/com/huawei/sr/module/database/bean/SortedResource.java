/*
 * Mutable entry in a top-metric ranking for one resource. It holds the resource's average value,
 * id, name and an int pointNum, all set by the constructor and changeable through setters.
 */
package com.huawei.sr.module.database.bean;

/**
 * 资源Top指标排名数据结构
 *
 */
public class SortedResource {
    /**
     * Stored as given. The class defines no ordering or comparator of its own.
     */
    private double avgValue;

    private String resId;

    private String name;

    /**
     * Any int is accepted. Neither the constructor nor the setter limits it to the documented 0 or
     * 1.
     */
    private int pointNum;

    /**
     *
     * @param avgValue 平均值
     * @param resId 资源ID
     * @param name 资源名称
     * @param pointNum 优先级 0 告警点 1 低频点
     */
    public SortedResource(double avgValue, String resId, String name, int pointNum) {
        this.avgValue = avgValue;
        this.resId = resId;
        this.name = name;
        this.pointNum = pointNum;
    }

    public double getAvgValue() {
        return avgValue;
    }

    public void setAvgValue(double avgValue) {
        this.avgValue = avgValue;
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPointNum() {
        return pointNum;
    }

    public void setPointNum(int pointNum) {
        this.pointNum = pointNum;
    }
}
