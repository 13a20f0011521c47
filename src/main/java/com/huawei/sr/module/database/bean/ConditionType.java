/*
 * Maps the two threshold comparisons to the integer codes they are stored under, and back again
 * through convert.
 */
package com.huawei.sr.module.database.bean;

/**
 * 阈值比较条件
 */
public enum ConditionType {
    /**
     * 大于
     */
    GT(0),

    /**
     * 小于
     */
    LT(1);

    private final int value;

    ConditionType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code.
     */
    public static ConditionType convert(int value) {
        // Scans both constants, so convert(1) gives LT while convert(2) gives null, which callers
        // must handle.
        for (ConditionType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
