/*
 * Mutable holder for one set of capacity figures: total, used and free as doubles and the LUN
 * figure as a String, set together by the constructor or one by one through setters. Nothing is
 * checked or derived, so free is not computed from total and used.
 */
package com.huawei.sr.module.capacity.collect.bean;

public class CapacityData {
    private double totalCap;
    private double usedCap;
    private double freeCap;
    /**
     * Unlike the other three figures this one is a String, so formatting and parsing stay with the
     * callers.
     */
    private String lunCap;

    public CapacityData(double totalCap, double usedCap, double freeCap, String lunCap) {
        this.totalCap = totalCap;
        this.usedCap = usedCap;
        this.freeCap = freeCap;
        this.lunCap = lunCap;
    }

    public double getTotalCap() {
        return totalCap;
    }

    public void setTotalCap(double totalCap) {
        this.totalCap = totalCap;
    }

    public double getUsedCap() {
        return usedCap;
    }

    public void setUsedCap(double usedCap) {
        this.usedCap = usedCap;
    }

    public double getFreeCap() {
        return freeCap;
    }

    public void setFreeCap(double freeCap) {
        this.freeCap = freeCap;
    }

    public String getLunCap() {
        return lunCap;
    }

    public void setLunCap(String lunCap) {
        this.lunCap = lunCap;
    }
}
