/*
 * Holds one timestamped sample pairing total capacity with LUN-mapped capacity, built in one step
 * by the constructor and exposed to JSON under snake_case names.
 */
package com.huawei.sr.controller.bean.response;

import com.fasterxml.jackson.annotation.JsonProperty;

public class LunMappedCapPredictData {
    /**
     * The annotations set the JSON keys, so output uses timestamp, total_capacity and
     * lun_mapped_capacity instead of the Java field names.
     */
    @JsonProperty("timestamp")
    private long timeStamp;

    @JsonProperty("total_capacity")
    private double totalCapacity;

    @JsonProperty("lun_mapped_capacity")
    private double lunMappedCapacity;

    /**
     * There is no no-argument constructor, so every instance starts from all three values.
     */
    public LunMappedCapPredictData(long timeStamp, double totalCapacity, double lunMappedCapacity) {
        this.timeStamp = timeStamp;
        this.totalCapacity = totalCapacity;
        this.lunMappedCapacity = lunMappedCapacity;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public double getTotalCapacity() {
        return totalCapacity;
    }

    public void setTotalCapacity(double totalCapacity) {
        this.totalCapacity = totalCapacity;
    }

    public double getLunMappedCapacity() {
        return lunMappedCapacity;
    }

    public void setLunMappedCapacity(double lunMappedCapacity) {
        this.lunMappedCapacity = lunMappedCapacity;
    }
}
