/*
 * Byte and megabyte units, as scales on one common base where MB is 2^20 times BYTE (8 and
 * 8,388,608). Each constant also has a grouping flag that starts true. Enum constants are single
 * shared instances, so setGroupingUsed changes the flag for every user.
 */
package com.huawei.sr.sdk.util.unit;

/**
 * 能力单位
 *
 */
public enum CapabilityUnitType implements IUnitType {

    /**
     * 字节
     */
    BYTE(1L << 3),

    /**
     * MB
     */
    MB(1L << 23);

    private long scale;

    private boolean groupUsed = Boolean.TRUE;

    CapabilityUnitType(long scale) {
        this.scale = scale;
    }

    @Override
    public long getUnit() {
        return scale;
    }

    @Override
    public boolean isGroupingUsed() {
        return this.groupUsed;
    }

    @Override
    public void setGroupingUsed(boolean groupused) {
        this.groupUsed = groupused;
    }
}
