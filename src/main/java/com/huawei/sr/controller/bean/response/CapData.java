/*
 * Jackson writes and reads it with snake_case keys; the no-arg constructor and setters serve
 * Jackson, and the four-argument constructor fills every value at once.
 */
package com.huawei.sr.controller.bean.response;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One capacity point (existing or forecast) of a resource.
 */
@Setter
@Getter
@NoArgsConstructor
public class CapData {
    /**
     * The key stays "timestamp" although the field and getter say timeStamp.
     */
    @JsonProperty("timestamp")
    private long timeStamp;

    @JsonProperty("total_capacity")
    private double totalCapacity;

    @JsonProperty("used_capacity")
    private double usedCapacity;

    @JsonProperty("free_capacity")
    private double freeCapacity;

    /**
     * Checks nothing: free capacity is taken as given, not derived from total and used.
     */
    public CapData(long timeStamp, double totalCapacity, double usedCapacity, double freeCapacity) {
        this.timeStamp = timeStamp;
        this.totalCapacity = totalCapacity;
        this.usedCapacity = usedCapacity;
        this.freeCapacity = freeCapacity;
    }
}
