package com.huawei.sr.module.communal.space;

/**
 * hasPmsLun flag of the PMS LUN configuration record
 */
public enum HasPmsLun {
    NOT_EXIST(0),
    EXIST(1);

    private final int value;

    HasPmsLun(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
